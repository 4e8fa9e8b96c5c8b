/*
 * Reads and writes per-account secrets behind a synchronized in-memory cache. On Windows it goes
 * to Dpapi; elsewhere it runs the macOS security tool. Because get and set share the cache under
 * the object's lock, set first drops the entry and refills it only after the store reports
 * success.
 */
package io.github.qualeren.simulsub

/**
 * 凭据安全存储，按平台分发：
 * - macOS → 系统钥匙串 security(1) 的 generic-password；
 * - Windows → DPAPI（见 [Dpapi]），密文存 keys.json，解密须同一 Windows 用户。
 */
object Keychain {
    private const val SERVICE = "SimulSub"
    /** 进程内缓存，避免每次读都解密或起子进程；[set] 时更新/失效。缓存只在进程内存。 */
    private val cache = HashMap<String, String?>()

    @Synchronized
    fun get(account: String): String? = cache.getOrPut(account) {
        if (isWindows) Dpapi.get(account) else try {
            val p = ProcessBuilder("/usr/bin/security", "find-generic-password", "-s", SERVICE, "-a", account, "-w")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.readBytes().decodeToString().trimEnd('\n')
            if (p.waitFor() == 0 && out.isNotEmpty()) out else null
        } catch (_: Throwable) { null }
    }

    @Synchronized
    fun set(account: String, value: String?): Boolean {
        cache.remove(account)   // 以盘上实际结果为准：失败则首次 get 重读，不臆测缓存
        val del = value.isNullOrEmpty()
        if (isWindows) {
            val ok = Dpapi.set(account, if (del) null else value)
            if (ok) cache[account] = if (del) null else value
            return ok
        }
        // 经 `security -i` 从 stdin 传入命令，密钥不出现在进程参数里。
        fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        val cmd = if (del)
            "delete-generic-password -s ${quote(SERVICE)} -a ${quote(account)}"
        else
            "add-generic-password -U -s ${quote(SERVICE)} -a ${quote(account)} -w ${quote(value!!)}"
        val ok = try {
            val p = ProcessBuilder("/usr/bin/security", "-i")
                .redirectErrorStream(true).start()
            p.outputStream.use { it.write((cmd + "\n").toByteArray()) }
            val out = p.inputStream.readBytes().decodeToString()
            // Deleting an entry that is already absent still counts as success, because the
            // combined output then says it could not be found.
            p.waitFor() == 0 || (del && ("could not be found") in out)
        } catch (_: Throwable) { false }
        if (ok) cache[account] = if (del) null else value
        return ok
    }
}
