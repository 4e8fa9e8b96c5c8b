/*
 * Writes one session's events as JSON lines. write stamps each event with monoMs(), encodes it and
 * drops it into a bounded queue, and a daemon thread drains that queue into the .part file. close
 * marks the log as closing, waits for the thread, then renames the .part to a free .jsonl name.
 * ACTIVE and NAMES are shared by every instance, so the companion's list and delete can skip files
 * that are still being written. Only the first failure is recorded; it clears the queue, and later
 * writes become no-ops.
 */
package io.github.qualeren.simulsub

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * 一次录制 = 一个 JSONL 文件，每个事件一行，带时间戳 t（取自 monoMs()）。
 *
 * 写盘在专用后台线程里做：书写端只往有界队列里塞一行就走。队列满则整段日志判坏，
 * 之后的记录一律丢弃。
 *
 * 录制中的文件扩展名是 `.part`：关闭时只改一次名，`.jsonl` 永远不会是有人正往里写的文件。
 */
class SessionLog(
    dir: File,
    capacity: Int = 10000,
    /** 获取事件输出流的工厂。 */
    open: (File) -> Writer = { BufferedWriter(OutputStreamWriter(FileOutputStream(it), Charsets.UTF_8), 8192) },
    /** 首次失败时带着原因调用一次。 */
    private val onFail: (String) -> Unit = {},
) {
    private val done: File
    private val part: File

    init {
        dir.mkdirs()
        // The stamp has one-second resolution, so a second log opened in the same second and
        // directory gets the suffix -1, then -2, and so on.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        var i = 0
        var picked: Pair<File, File>? = null
        // 占一个 .jsonl 不存在、且 .jsonl.part 能新建的会话名
        synchronized(NAMES) {
            while (picked == null) {
                val name = "session-" + ts + (if (i == 0) "" else "-$i")
                val d = File(dir, "$name.jsonl")
                val p = File(dir, "$name.jsonl$PART")
                // createNewFile is atomic, so two callers cannot claim the same .part, and the
                // .jsonl check skips names that are already finished.
                if (!d.exists() && p.createNewFile()) {
                    ACTIVE.add(p)
                    picked = d to p
                } else {
                    i++
                }
            }
        }
        // picked is non-null here because the loop exits only after assigning it.
        done = picked!!.first
        part = picked.second
    }

    /** 录制中是 .part，关闭后是 .jsonl（被占名则带后缀避让）。 */
    @Volatile var file: File = part; private set

    /** 首个失败原因；一旦非空整段日志不再保证完整。 */
    @Volatile var failed: String? = null; private set

    // When the queue is full, write fails the whole log instead of blocking the caller.
    private val queue = LinkedBlockingQueue<Any>(capacity)
    @Volatile private var closing = false

    private val thread = Thread({
        var out: Writer? = null
        try {
            val w = open(part)
            out = w
            while (true) {
                // The 50 ms timeout lets the loop notice closing or failed even when no new line
                // arrives.
                val line = queue.poll(50, TimeUnit.MILLISECONDS)
                if (line == null) {
                    // The loop ends only once the queue is empty and either closing or failed is
                    // set, so lines queued before close are still written, while fail clears the
                    // queue and stops the loop at the next timeout.
                    if (!closing && failed == null) continue
                    w.flush()
                    break
                }
                w.write(line as String)
                w.write("\n")
                if (queue.isEmpty()) w.flush()  // 队列暂空时冲刷一次，读者看到的是整行
            }
        } catch (t: Throwable) {
            fail(t.message ?: t.toString())
        } finally {
            // An error on close also counts as a failure, so a log whose final flush fails is
            // reported as incomplete.
            runCatching { out?.close() }.onFailure { fail(it.toString()) }
            // 关闭中且已判坏：由写入线程自己撤掉 .part 的在用标记
            if (closing && failed != null) ACTIVE.remove(part)
        }
    }, "jpsub-log").apply { isDaemon = true; start() }

    // Synchronized so that when the caller and the writer thread fail at the same time, only the
    // first reason is kept and onFail runs once.
    @Synchronized private fun fail(why: String) {
        if (failed != null) return
        failed = why; queue.clear(); onFail(why)
    }

    fun write(event: Map<String, Any?>) {
        if (failed != null || closing) return
        // Map plus lets later keys win, so mapOf("t" to 5) + mapOf("k" to 1) gives {t=5, k=1}, but
        // an event carrying its own "t" replaces the timestamp.
        if (!queue.offer(Json.encode(mapOf("t" to monoMs()) + event)))
            fail("日志写入跟不上，后面的记录已丢弃")
    }

    /** 落盘并重命名；返回是否完好。 */
    fun close(timeoutMs: Long = 3000): Boolean {
        val ok = finish(timeoutMs)
        // 写入线程已结束才撤掉在用标记；超时仍在写的 .part 继续算在用
        if (!thread.isAlive) ACTIVE.remove(part)
        return ok
    }

    private fun finish(timeoutMs: Long): Boolean {
        closing = true
        // join waits at most timeoutMs, so a long queue can leave the thread still writing.
        thread.join(timeoutMs)
        if (thread.isAlive) fail("关闭日志超时，文件可能不完整")
        // A failed log keeps its .part name, so complete() reports it as incomplete.
        if (failed != null) return false
        val target = synchronized(NAMES) {
            // 目标名被占时依次尝试 -x1、-x2……
            val name = generateSequence(0) { it + 1 }.map {
                // If session-X.jsonl exists, session-X-x1.jsonl is tried next, then
                // session-X-x2.jsonl.
                File(done.parentFile, done.name.removeSuffix(".jsonl") + (if (it == 0) "" else "-x$it") + ".jsonl")
            }.first { !it.exists() }
            // Renaming and clearing the active mark under the same lock means list and delete
            // never catch the .part unclaimed while it is being renamed.
            if (part.renameTo(name)) name.also { ACTIVE.remove(part) } else null
        }
        if (target == null) {
            fail("无法完成日志文件")
            return false
        }
        file = target
        return true
    }

    companion object {
        /** 日志目录。 */
        fun dir(root: File): File = File(root, "logs")

        private const val PART = ".part"

        /** 实例仍打开的 .part；delete 跳过它们。 */
        private val ACTIVE = ConcurrentHashMap.newKeySet<File>()

        /** 选名、改名与列举、删除共用的锁。 */
        private val NAMES = Any()

        fun isActive(f: File): Boolean = synchronized(NAMES) { f in ACTIVE }

        /**
         * Returns a copy, so callers can iterate while instances add or remove entries.
         */
        fun activeFiles(): Set<File> = synchronized(NAMES) { ACTIVE.toSet() }

        /** 日志目录下的 .jsonl 与 .jsonl.part，按修改时间、再按名字倒序。 */
        fun list(root: File): List<File> = synchronized(NAMES) {
            // listFiles returns null when the directory is missing, which gives an empty list.
            dir(root).listFiles { f -> f.name.endsWith(".jsonl") || f.name.endsWith(".jsonl$PART") }
                ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
                ?: emptyList()
        }

        /** 已改名收尾的 .jsonl 才算完整。 */
        fun complete(f: File): Boolean = f.name.endsWith(".jsonl")

        /** 在用的不删；文件已经不在也算删成。 */
        fun delete(f: File): Boolean = synchronized(NAMES) {
            !ACTIVE.contains(f) && (f.delete() || !f.exists())
        }

        /** 返回没能删掉的文件数。 */
        fun deleteAll(root: File): Int = synchronized(NAMES) { list(root).count { !delete(it) } }
    }
}
