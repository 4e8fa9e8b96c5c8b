/*
 * Runs one live captioning session at a time. A sysaudio child process streams little-endian float
 * frames through voice detection and a Segmenter into a Pipeline of speech recognition and BYOK
 * translation. The resulting captions are kept on a CaptionBoard and pushed to OverlayState.
 * start() creates the instance, and begin() spawns a session thread that loads the models, builds
 * and publishes a first Setup through SetupOrder, then runs capture until it ends. stop() calls
 * destroy(), which sets stopping and cancels the probe, pipeline and process under cancelLock.
 * Pref changes queue a rebuild on a single setup executor, and refresh() redraws only on Main
 * while this instance is current.
 */
package io.github.qualeren.simulsub

import androidx.compose.runtime.mutableStateOf
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.Timer
import kotlin.math.sqrt

/**
 * Instances are made only through start(). The sysaudio file's path is run as the capture process
 * with no arguments.
 */
class CaptionService private constructor(private val sysaudio: File) {
    /**
     * Set by destroy() and read from the session, capture and probe threads. Each long step checks
     * it, so a stopped session unwinds instead of starting new work.
     */
    @Volatile private var stopping = false
    /**
     * Guards probing, pipeline and capture, and is also handed to SetupOrder. This way destroy()
     * and a byokSaved change see a consistent view while other threads swap these references.
     */
    private val cancelLock = Any()
    private var pipeline: Pipeline? = null
    private var probing: ByokTranslator? = null
    /**
     * Published by the session thread and read by the pref listener. It is null until session()
     * creates it, so setup-key changes made earlier only reach onSetupChange, which is also still
     * null.
     */
    @Volatile private var order: SetupOrder<ByokService, ByokTranslator.ThinkingOff>? = null
    /**
     * Queues a rebuild on the setup executor. It is cleared before teardown so that later pref
     * changes queue nothing.
     */
    @Volatile private var onSetupChange: (() -> Unit)? = null
    private var capture: Process? = null
    private val prefs = Prefs.prefs
    private val board by lazy { CaptionBoard(prefs.keepSentences, prefs.keepChars) }
    /**
     * Maps (segmentId, revision) to how many ms after that revision's audio end it first appeared
     * on screen.
     */
    private val lastUpdateMs = HashMap<Pair<Long, Int>, Long>()
    /**
     * The pipeline's queue length as reported by its callback. Two or more shows a lag warning,
     * unless overload has already stopped capture.
     */
    @Volatile private var backlog = 0
    /**
     * Set by the pipeline's overload callback. It ends the capture loop, after which session()
     * drains the finals and reports how many were dropped.
     */
    @Volatile private var overloaded = false
    /**
     * Set when a pipeline worker fails. Capture is stopped at that moment, and session() keeps the
     * overlay open with the error status.
     */
    @Volatile private var failed = false
    /**
     * The judge whose watch feeds refresh(). This field and jevWatch change only through
     * setActiveJudge.
     */
    private var activeJudge: Judge? = null
    private var jevWatch: AutoCloseable? = null
    /**
     * The identity check avoids closing and re-opening the same watch. While stopping, no watch is
     * attached, so a Main.post that runs after destroy() cannot re-register one.
     */
    private fun setActiveJudge(j: Judge?) {
        if (j === activeJudge) return
        jevWatch?.close()
        jevWatch = if (stopping) null else j?.watch { refresh() }
        activeJudge = j
    }

    /**
     * A single shared Runnable, so that every refresh re-arms the pause timer with the same
     * callback.
     */
    private val pauseOver = Runnable { refresh() }
    private var pauseTimer: Timer? = null
    /**
     * The latest pipeline reports for the translation path and the judge path. Each is reset to
     * null when a rebuild switches that path to a different service.
     */
    private var mtState: ServiceCall? = null
    private var jevState: ServiceCall? = null
    /**
     * Whether this session uses the judge to end sentences and to check translations. When both
     * are false, the judge light and reason show it as off.
     */
    @Volatile private var jevEndsOn = false
    @Volatile private var jevCheckOn = false
    // 每条路各自的配置版本起点：早于它的服务状态回报直接丢掉
    private var mtFrom = 0
    private var jevFrom = 0
    /**
     * Read by capture() when choosing segment limits. It is set from jevOn just before capture
     * starts.
     */
    @Volatile private var jevActive = false
    /**
     * The judge status as shown: the last report, combined with the active judge's pause and
     * limit, with reports older than jevFrom dropped.
     */
    private fun jevNow(): ServiceCall? = ServiceStatus.jevShown(jevState, activeJudge?.paused(), activeJudge?.lastLimit(), jevFrom)
    /**
     * Set once the session log reports a write error. The warning then stays in the diag line for
     * the rest of the session.
     */
    @Volatile private var logWarned = false
    /**
     * The pref listener is attached before the session thread starts. keepLogs is read only once
     * here, so its value applies to the whole session.
     */
    private fun begin() {
        listenPrefs()
        refresh()
        val keepLogs = prefs.keepLogs
        Thread({ session(keepLogs) }, "jpsub-session").start()
    }

    /**
     * A non-empty status takes priority over the caption list: with no captions, the list stays
     * empty and the status shows in diag.
     */
    private fun setStatus(s: String) {
        status = s
        refresh()
    }

    /**
     * Safe to call from any thread, because all the work runs later on Main. It is skipped once
     * another service or none is current, so late callbacks from a stopped session draw nothing.
     */
    private fun refresh() {
        Main.post {
            if (current !== this) return@post
            val v = overlay
            // With finalOnly set, drafts are hidden, and the stats below then follow the last
            // final caption.
            val shown = board.snapshot().let { if (prefs.finalOnly) it.filter { c -> c.isFinal } else it }
            val showJa = prefs.showJa
            val lines = shown.map { OverlayState.Line(it.zh, if (showJa) it.ja else null, it.isFinal) }
            val diag = buildString {
                if (status.isNotEmpty()) append(status)
                if (notice.isNotEmpty()) append((if (isNotEmpty()) "  ·  " else "") + notice)
                if (logWarned) append((if (isNotEmpty()) "  ·  " else "") + "⚠ 日志写入失败，本次日志不完整")
                val svc = ServiceStatus.serviceWarning(mtState, jevNow(), jevEndsOn, jevCheckOn, monoMs(), System.currentTimeMillis())
                if (svc != null) append((if (isNotEmpty()) "  ·  " else "") + svc)
                // Stats appear only when there is no status message, and they come from the last
                // shown caption. The delay part is added only once that revision has been timed
                // further down.
                if (prefs.showStats && status.isEmpty()) shown.lastOrNull()?.let { c ->
                    val t = c.timing
                    if (isNotEmpty()) append("  ·  ")
                    append("识别 ${t.asrMs}ms · 翻译 ${t.mtMs}ms")
                    lastUpdateMs[c.segmentId to c.revision]?.let {
                        append(" · 延迟 ${if (c.timeEstimated) "~" else ""}%.1fs".format(it / 1000.0))
                    }
                }
                if (backlog >= 2 && !overloaded)
                    append((if (isNotEmpty()) "  ·  " else "") + "⚠ 处理跟不上（积压 $backlog 句）")
            }

            // Empty captions with a status leave the list empty, so the status stands alone in
            // diag. The listening placeholder shows only when there are neither captions nor a
            // status.
            v.lines.value = when {
                lines.isNotEmpty() -> lines
                status.isNotEmpty() -> lines
                else -> listOf(OverlayState.Line("正在听…", null, false))
            }
            v.diag.value = diag.ifEmpty { null }
            val j = jevNow()
            v.mtLight.value = ServiceStatus.light(mtState, true)
            v.jevLight.value = ServiceStatus.light(j, jevEndsOn || jevCheckOn)
            v.mtReason.value = mtState?.let { ServiceStatus.reason(it, false, monoMs(), System.currentTimeMillis()) }
            v.jevReason.value = if (!jevEndsOn && !jevCheckOn) "未开启"
                else j?.let { ServiceStatus.reason(it, true, monoMs(), System.currentTimeMillis()) }
            // The timer is rebuilt on every refresh. If the judge pause has a finite end, refresh
            // runs again 50 ms after it. For example, untilMs 10 000 at now 9 000 fires after 1
            // 050 ms. Long.MAX_VALUE means there is no end, so no timer is set.
            pauseTimer?.stop()
            pauseTimer = null
            (j?.limit?.untilMs)?.let { d -> if (d != Long.MAX_VALUE) {
                val left = d - monoMs()
                if (left > 0) pauseTimer = Main.postDelayed(pauseOver, left + 50)
            } }
            val now = monoMs()
            for (c in shown) {
                val key = c.segmentId to c.revision
                // Each revision is timed once, on its first refresh, and an audioEndAt of 0 or
                // less is skipped. For example, audioEndAt 5 000 at now 6 200 stores 1 200, which
                // the stats show as 1.2s.
                if (key !in lastUpdateMs && c.audioEndAt > 0) {
                    lastUpdateMs[key] = now - c.audioEndAt
                    Log.i(TAG, "shown seg=${c.segmentId}.${c.revision}${if (c.isFinal) "F" else "d"} update=${now - c.audioEndAt}ms")
                }
            }
            // Past 64 entries, the map is pruned to keys still on screen. It is touched only
            // inside Main.post.
            if (lastUpdateMs.size > 64) lastUpdateMs.keys.removeAll { k -> shown.none { it.segmentId to it.revision == k } }
        }
    }

    /**
     * byokSaved cancels any running probe under cancelLock before queuing a rebuild. Display keys
     * only redraw. Setup keys and judge keys tell the order that settings changed and queue a
     * rebuild.
     */
    private val prefListener: (String) -> Unit = { key ->
        when {
        key == "byokSaved" -> {
            synchronized(cancelLock) {
                order?.byokSaved()
                probing?.cancel()
            }
            onSetupChange?.invoke()
        }
        key == "showJa" || key == "showStats" || key == "finalOnly" -> refresh()
        // The board limits change on Main, the same thread refresh() reads the board on. A redraw
        // happens only when setLimits reports a change.
        key == "keepSentences" || key == "keepChars" -> Main.post {
            if (board.setLimits(prefs.keepSentences, prefs.keepChars)) refresh()
        }
        key in setupKeys -> {
            order?.changed()
            onSetupChange?.invoke()
        }
        key.startsWith("jevKey:") -> {
            order?.changed()
            onSetupChange?.invoke()
        }
        else -> {}
    }
    }

    private fun listenPrefs() = prefs.listen(prefListener)

    /**
     * Destroying the process makes the read in capture() fail, which ends its loop.
     */
    private fun stopCapture() { synchronized(cancelLock) { capture?.destroy() } }

    /**
     * stopping is set first so that threads checking it stop before the resources below go away.
     * The probe, pipeline and process are then cancelled under the same lock that sets those
     * references.
     */
    private fun destroy() {
        stopping = true
        pauseTimer?.stop()
        pauseTimer = null
        setActiveJudge(null)
        prefs.unlisten(prefListener)
        synchronized(cancelLock) {
            probing?.cancel()
            pipeline?.stop()
            capture?.destroy()
        }
    }

    /**
     * Runs on the session thread until the process ends, stopping is set or the pipeline
     * overloads. It returns a warning when the process ended by itself, and null otherwise. The
     * start is checked against stopping and quitting under cancelLock, so destroy() or
     * killCapture() either prevents the start or sees the process to destroy.
     */
    private fun capture(pl: Pipeline, vad: SileroProb, log: SessionLog?): String? {
        val p = synchronized(cancelLock) {
            if (stopping || quitting) return null
            ProcessBuilder(sysaudio.path).redirectError(ProcessBuilder.Redirect.PIPE).start().also { capture = it }
        }
        // Keeps the last five stderr lines for the returned warning and the capture_end entry. The
        // deque is shared with the reader thread.
        val errTail = ConcurrentLinkedDeque<String>()
        Thread({
            p.errorStream.bufferedReader().forEachLine { l ->
                System.err.println("sysaudio: " + l)
                errTail.addLast(l)
                while (errTail.size > 5) errTail.pollFirst()
                log?.write(mapOf("ev" to "sysaudio", "line" to l))
            }
        }, "jpsub-sysaudio-err").apply { isDaemon = true }.start()
        try {
            // With the judge active, utterances are capped at 5 s and may wait up to 1 s for a
            // hint. Without it, the cap is 7 s and there is no wait.
            val seg = Segmenter(
                { pl.submit(it) },
                maxUtteranceMs = if (jevActive) JEV_MAX_UTTERANCE_MS else PLAIN_MAX_UTTERANCE_MS,
                endSilenceMs = 1_200,
                maxHoldSilenceMs = 1_500,
                hintWaitMs = if (jevActive) JEV_WAIT_MS else 0,
                holdHint = CaptionCaptureSegHoldHint(pl),
                judged = CaptionCaptureSegJudged(pl),
                plainMaxUtteranceMs = 7_000,
            )
            val stream = p.inputStream.let { DataInputStream(BufferedInputStream(it)) }
            // Holds one frame of 32-bit floats. readFully fills it completely or throws, and end
            // of stream breaks the loop.
            val buf = ByteArray(seg.frameSize * Float.SIZE_BYTES)
            val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
            var total = 0L
            var statSq = 0.0
            var statN = 0
            var statMaxP = 0f
            var sawFrame = false
            while (!stopping && !overloaded) {
                try { stream.readFully(buf) } catch (_: IOException) { break }
                // The first frame clears the ready message, so the status is empty once audio
                // arrives.
                if (!sawFrame) {
                    sawFrame = true
                    setStatus("")
                }
                val now = monoMs()
                bb.rewind()
                val f = FloatArray(seg.frameSize) { bb.float }
                total += f.size
                val prob = vad.prob(f)
                seg.accept(f, prob, now, true)
                var e = 0.0; for (x in f) e += x * x
                statSq += e; statN += f.size; if (prob > statMaxP) statMaxP = prob
                // Logs stats each time the running sample count crosses a multiple of 80 000. With
                // 512-sample frames, a total of 80 384 leaves 384, which is below 512, so it logs;
                // the next frame leaves 896, so it does not.
                if (total % 80_000 < f.size) {
                    val rms = sqrt(statSq / statN.coerceAtLeast(1))
                    Log.i(TAG, "capture: frames=$total rms=${"%.4f".format(rms)} vadMax=${"%.2f".format(statMaxP)}")
                    log?.write(mapOf("ev" to "capture", "samples" to total, "rms" to rms, "vad_max" to statMaxP.toDouble(), "hal" to false))
                    statSq = 0.0; statN = 0; statMaxP = 0f
                }
            }
            // Getting here without stopping or overload means the stream ended by itself. Pending
            // audio is flushed, and the exit code and last stderr line go into the warning.
            if (!stopping && !overloaded) {
                seg.flush()
                val code = p.waitFor()
                log?.write(mapOf("ev" to "capture_end", "exit" to code, "stderr" to errTail.joinToString("\n")))
                val tail = errTail.lastOrNull()?.let { "：$it" } ?: ""
                return "⚠ 系统声音采集停止了（退出码 $code）$tail"
            }
            return null
        } finally {
            // capture is cleared before the destroy, so stopCapture() no longer targets this
            // process.
            synchronized(cancelLock) { capture = null }
            p.destroy()
        }
    }

    /**
     * A built Setup together with its notice text, the BYOK service it uses, and that service's
     * fields for the byok log entry.
     */
    private class SetupBuilt(val setup: Setup, val notice: String, val byok: ByokService, val byokEv: Map<String, Any?>)

    // 选出这次要用的翻译服务；没测过怎样关闭思考就先测。不等测试时（wait=false）若有旧服务，
    // 测试放到后台，先用旧的
    private fun sessionByok(
        inUse: ByokService?,
        order: SetupOrder<ByokService, ByokTranslator.ThinkingOff>,
        sl: SessionLog?,
        probeExec: ExecutorService,
        s: Snap, version: Int, wait: Boolean,
        notices: MutableList<String>,
    ): Triple<ByokTranslator, ByokService, Map<String, Any?>>? {
        /**
         * Both callers check that byok and its model are set before calling, which is what the !!
         * relies on.
         */
        val t = s.byok!!
        val system = byokSystem(s.scene, s.source, s.target)
        fun use(k: ByokService, variant: ByokTranslator.ThinkingOff?): Triple<ByokTranslator, ByokService, Map<String, Any?>> {
            val mt = ByokTranslator(k, system, variant, maxTokens = mtMaxTokens(s.target))
            return Triple(mt, k, mapOf("variant" to variant?.name, "system" to system, "mt_url" to k.url, "mt_model" to k.model) + k.log())
        }
        /**
         * known.first is true when a thinking-off result is already stored or held by the order.
         * Its variant can still be null.
         */
        val known = sessionByokKnown(order, t)
        var variant = known.second
        if (!known.first) {
            // A null token means this call will not run the probe. If the order knows the result
            // by then, that result is used.
            val token = order.beginProbe(t, version)
            if (token == null && order.knows(t)) {
                variant = sessionByokKnown(order, t).second
            } else {
                // Without waiting, and with a service already in use, the probe runs on probeExec
                // while the old service keeps translating. A rejected submit, or no token while no
                // probe runs for t, returns null. When the background probe ends and the order
                // changes, onSetupChange queues a rebuild that picks up the result.
                if (!wait && inUse != null) {
                    if (token != null) {
                        val started = runCatching {
                            probeExec.execute {
                                if (sessionRunProbe(order, sl, t, token, system, s.target) && order.changed()) onSetupChange?.invoke()
                            }
                        }.isSuccess
                        if (!started) return null
                    } else if (!order.isProbing(t)) return null
                    notices.add("正在测试新保存的模型，测好之前先用原来的")
                    return use(inUse, sessionByokKnown(order, inUse).second)
                }
                // In the waiting path the probe runs on this thread. A missing token, or a probe
                // that fails or turns stale, gives null, so the caller either retries or gives up.
                if (token == null || !sessionRunProbe(order, sl, t, token, system, s.target)) return null
                variant = sessionByokKnown(order, t).second
            }
        }
        order.trouble(t)?.let { notices.add(it) }
        /**
         * A null variant with NONE_WORKED stored means every variant was tried and none turned
         * thinking off. The model is then used as it is, with a warning.
         */
        if (variant == null && prefs.byokVariant(t.url, t.model) == ByokTranslator.NONE_WORKED)
            notices.add("⚠ 关不掉这个模型的思考，翻译可能很慢或经常失败")
        return use(t, variant)
    }

    // 已知的能力结果：先看存盘的，再看订单里的
    private fun sessionByokKnown(order: SetupOrder<ByokService, ByokTranslator.ThinkingOff>, k: ByokService): Pair<Boolean, ByokTranslator.ThinkingOff?> {
        // A stored result wins over the order's, and its saved name is mapped back through
        // ByokTranslator.variant.
        prefs.byokVariant(k.url, k.model)?.let { return true to ByokTranslator.variant(it) }
        if (order.knows(k)) return true to order.result(k)
        return false to null
    }

    // 测这个模型怎样关闭思考，结果交给订单；订单已过期或正在停止时返回 false
    private fun sessionRunProbe(
        order: SetupOrder<ByokService, ByokTranslator.ThinkingOff>,
        sl: SessionLog?, t: ByokService, token: Long, system: String, target: Target,
    ): Boolean {
        // The current status is saved here and restored afterwards, but only if nothing else has
        // replaced the probe message in the meantime.
        val asking = "第一次用这个模型，正在试怎么关闭思考…"
        val before = status
        val probe = ByokTranslator(t, system, null, maxTokens = mtMaxTokens(target))
        // The probe is registered only if the session isn't stopping and the token is still
        // current, so that destroy() or byokSaved can cancel it.
        synchronized(cancelLock) {
            if (stopping || !order.current(token)) return false
            probing = probe
        }
        setStatus(asking)
        try {
            val steps = ArrayList<ByokTranslator.Step>()
            val variant = probe.probe(steps)
            for (st in steps) sl?.write(
                mapOf(
                    "ev" to "byok_probe", "variant" to st.variant.name,
                    "request" to st.result.request, "http" to st.result.http,
                    "response" to st.result.response, "error" to st.result.error,
                    "usable" to st.result.usable, "thinking" to st.result.thinking,
                    "first_content_ms" to st.result.firstContentMs,
                ),
            )
            // none means no variant worked after all of them were tried. Any other empty result is
            // a failure, reported with the last step's reason, or as no response when there were
            // no steps.
            val none = variant == null && probe.exhausted(steps)
            val failure = if (variant == null && !none)
                "⚠ 你的翻译服务现在不能用：" + (steps.lastOrNull()?.result?.let { ByokTranslator.why(it) } ?: "没有回应")
            else null
            synchronized(cancelLock) {
                if (probing === probe) probing = null
                // endProbe rejects a stale token, in which case nothing is stored in prefs and
                // false is returned.
                if (stopping || !order.endProbe(t, token, variant, failure)) return false
            }
            // Only a result the order accepted is saved, keyed by URL and model. Later calls to
            // sessionByokKnown then find it without a probe.
            if (variant != null) prefs.setByokVariant(t.url, t.model, variant.name)
            else if (none) prefs.setByokVariant(t.url, t.model, ByokTranslator.NONE_WORKED)
            return true
        } finally {
            synchronized(cancelLock) { if (probing === probe) probing = null }
            if (status == asking) setStatus(before)
        }
    }

    /**
     * Returns null when no translator could be chosen. Otherwise the notices from the BYOK choice
     * and a missing judge key are joined with the same separator refresh() uses.
     */
    private fun sessionMake(
        wantJev: Boolean, inUse: ByokService?,
        order: SetupOrder<ByokService, ByokTranslator.ThinkingOff>,
        sl: SessionLog?, probeExec: ExecutorService,
        s: Snap, version: Int, wait: Boolean,
    ): SetupBuilt? {
        val notices = ArrayList<String>()
        val (mt, byok, byokEv) = sessionByok(inUse, order, sl, probeExec, s, version, wait, notices) ?: return null
        // jevKey is null when no judge is wanted or no key is stored. It is "" for providers that
        // need none. -Dsimulsub.jevUrl points the judge at another address (a local stand-in).
        val judge = s.jevKey?.let {
            Jev(s.provider, it, url = System.getProperty("simulsub.jevUrl") ?: s.provider.url, source = s.source, target = s.target)
        }
        // A judge was wanted but the snapshot has no key, so the setup runs without a judge and
        // says so.
        if (wantJev && judge == null)
            notices.add("⚠ 在线 Decisions 模型辅助已暂停：还没填 ${s.provider.label} 的 key")
        return SetupBuilt(
            Setup(mt, s.scene, s.source, s.target, judge, s.dedupe, s.contextN, version),
            notices.joinToString("  ·  "), byok, byokEv,
        )
    }

    // 记录这次用的 MT；change 时另写 config_change
    private fun sessionLogUsed(sl: SessionLog?, b: SetupBuilt, s: Snap, change: Boolean) {
        // Every setup writes a byok entry. config_change adds only the MT URL and model from it.
        sl?.write(mapOf("ev" to "byok") + b.byokEv)
        if (change) sl?.write(
            mapOf("ev" to "config_change", "setup" to b.setup.version) + s.log() +
                b.byokEv.filterKeys { it == "mt_url" || it == "mt_model" },
        )
    }

    /**
     * keepOverlay decides how the session ends. When true, the overlay stays up with its message
     * and the service is marked ended. When false, stop() is posted unless destroy() has already
     * run.
     */
    private fun session(keepLogs: Boolean) {
        var vad: SileroProb? = null
        var asr: SherpaAsr? = null
        var log: SessionLog? = null
        var keepOverlay = false
        try {
        val jevEnds = prefs.jevOn
        val jevCheck = prefs.jevCheck
        val wantJev = jevEnds || jevCheck
        // The order shares cancelLock, so its state changes line up with probe and pipeline
        // cancellation.
        val order = SetupOrder<ByokService, ByokTranslator.ThinkingOff>(cancelLock).also { this.order = it }
        val v0 = order.version()
        val s0 = Snap(prefs, wantJev)
        if (s0.byok == null || s0.byok.model.isEmpty()) {
            setStatus("⚠ LLM API 还没填完整（地址、模型 ID），请到设置「翻译」里填好")
            Log.w(TAG, "byok incomplete")
            // Kept open, else the session's own end would close the overlay before the message shows.
            keepOverlay = true
            return
        }
        val t0 = monoMs()
        vad = SileroProb(modelsDir)
        asr = SherpaAsr(modelsDir, ASR_THREADS)
        val t1 = monoMs()
        if (stopping) return
        // A warm-up recognition on 16 000 zero samples, timed separately from model loading.
        asr.recognize(FloatArray(16_000))
        val t2 = monoMs()
        Log.i(TAG, "load asr=${t1 - t0}ms warmup=${t2 - t1}ms")
        if (stopping) return
        setStatus("准备好了，开始播放就会出字幕")
        // A write error sets logWarned and posts a redraw, so the warning shows even while no
        // captions arrive.
        val sl = if (keepLogs) SessionLog(SessionLog.dir(dataDir)) { msg ->
            Log.w(TAG, "session log: $msg")
            logWarned = true
            Main.post { refresh() }
        } else null
        log = sl
        sl?.write(
            mapOf(
                "ev" to "session_start", "app" to APP_VERSION,
                "jev_requested" to jevEnds, "jev_ends" to jevEnds, "jev_check" to jevCheck, "final_only" to prefs.finalOnly,
                "mt_engine" to "byok",
                "load_ms" to (t2 - t0),
                "proxy" to s0.byok.url?.let { runCatching { ProxySelector.getDefault().select(URI(it)).toString() }.getOrNull() },
                "device" to "${if (isWindows) "Windows" else "Mac"} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}",
            ) + s0.log(),
        )
        // Background probes run one at a time on their own thread, so a non-waiting rebuild does
        // not block on them.
        val probeExec = Executors.newSingleThreadExecutor { r -> Thread(r, "jpsub-probe") }
        var inUse: ByokService? = null
        var firstSnap = s0
        var v = v0
        var built = sessionMake(wantJev, inUse, order, sl, probeExec, s0, v0, wait = true)
        // publish fails when the order's version moved during the build. The settings are then
        // read again and the setup is rebuilt with the new version. If the BYOK settings become
        // incomplete, the session ends.
        while (!stopping && (built == null || !order.publish(v) { true })) {
            v = order.version()
            val s2 = Snap(prefs, wantJev)
            if (s2.byok == null || s2.byok.model.isEmpty()) return
            firstSnap = s2
            built = sessionMake(wantJev, inUse, order, sl, probeExec, s2, v, wait = true)
        }
        if (stopping || built == null) return
        val first = built.setup
        notice = built.notice
        inUse = built.byok
        jevEndsOn = jevEnds
        jevCheckOn = jevCheck
        var mtId: ByokService? = built.byok
        // The judge's identity is its provider name and key joined by a newline. A rebuild
        // compares it to tell whether the judge changed.
        var jevId = firstSnap.jevKey?.let { firstSnap.provider.name + "\n" + it }
        val firstJudge = first.judge
        // The first judge is attached on Main, where activeJudge is always managed.
        Main.post { setActiveJudge(firstJudge); refresh() }
        // config_change is logged only when the loop rebuilt from a snapshot newer than s0.
        sessionLogUsed(sl, built, firstSnap, firstSnap !== s0)
        val pl = Pipeline(
            asr, first.mt,
            { c -> onCaption(c, sl) },
            { n -> backlog = n; refresh() },
            {
                overloaded = true
                setStatus("⚠ 电脑忙不过来，先停止听新的声音，正在处理已经听到的句子…")
            },
            onFailure = { e ->
                Log.w(TAG, "pipeline worker failed", e)
                setStatus("出错：${e.message}。点 ✕ 结束后可以重新开始。")
                failed = true
                stopCapture()
            },
            scene = first.scene, source = first.source, target = first.target,
            judge = first.judge,
            judgeEnds = jevEnds,
            dedupeJoin = first.dedupeJoin,
            previousSentences = first.previousSentences,
            checkTranslations = jevCheck,
            setupVersion = first.version,
            log = { e ->
                sl?.write(e)
            },
            drafts = { !prefs.finalOnly },
            onService = { jev, c -> Main.post {
                if (c.setup < (if (jev) jevFrom else mtFrom)) return@post
                if (jev) jevState = c else mtState = c
                refresh()
            } },
        )
        jevActive = jevEnds
        var published = first.version
        // 设置改动后按当前设置重建配置，发布成功才换进管道
        val rebuild = Runnable {
            try {
                // Rebuilds run one at a time on the setup executor, so after start published,
                // mtId, jevId and inUse change only here. A version that is already published is
                // skipped.
                val v = order.version()
                if (v == published || stopping) return@Runnable
                val s = Snap(prefs, wantJev)
                if (s.byok == null || s.byok.model.isEmpty()) return@Runnable
                val c = sessionMake(wantJev, inUse, order, sl, probeExec, s, v, wait = false) ?: return@Runnable
                val m = c.byok
                val sk = s.jevKey
                val j = if (sk != null) s.provider.name + "\n" + sk else null
                // ByokService equality decides whether the MT path is new, and the jevId strings
                // decide it for the judge.
                val mtNew = m != mtId
                val jevNew = j != jevId
                val rejudge = c.setup.judge
                // Runs on Main once the pipeline has taken the new setup. The judge watch is
                // swapped, and for each changed path the from-version moves to v and the old
                // report is cleared.
                val seen = Runnable {
                    setActiveJudge(rejudge)
                    if (mtNew) { mtFrom = v; mtState = null }
                    if (jevNew) { jevFrom = v; jevState = null }
                    refresh()
                }
                // publish fails if the version moved again; the pipeline then keeps its setup and
                // none of the tracking below changes.
                if (!order.publish(v) { pl.setSetup(c.setup) { Main.post(seen) } }) return@Runnable
                mtId = m
                jevId = j
                published = v
                inUse = c.byok
                notice = c.notice
                sessionLogUsed(sl, c, s, true)
                refresh()
            } catch (t: Throwable) {
                Log.w(TAG, "setup rebuild failed", t)
                notice = "⚠ 新的设置没能生效：${t.message}"
                refresh()
            }
        }
        // pipeline is set, then stopping is checked again. If destroy() ran before this point it
        // did not see the pipeline, so the pipeline is never started.
        synchronized(cancelLock) { pipeline = pl }
        if (stopping) return
        pl.start()
        val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "jpsub-setup") }
        // runCatching swallows the rejection from a shut-down executor. One rebuild is queued
        // right away to catch changes made while the first setup was being built.
        onSetupChange = { runCatching { exec.execute(rebuild) } }
        exec.execute(rebuild)
        // teardown closes the order, cancels any probe and shuts both executors, waiting for them
        // and logging every second. Only then does it stop the pipeline, so that no rebuild can
        // swap its setup while it stops.
        lateinit var teardown: () -> Unit
        try {
            val lost = capture(pl, vad, sl)
            // After a worker failure the error status is already set, and the overlay stays open
            // with it.
            if (failed && !stopping) {
                keepOverlay = true
            } else if (lost != null && !stopping) {
                // When capture ended by itself, finals already queued get up to 60 s to finish
                // before the warning is shown.
                pl.drainFinals(DRAIN_TIMEOUT_MS)
                if (!stopping) setStatus("$lost。点 ✕ 结束后可以重新开始。")
                keepOverlay = true
            }
            if (overloaded && !stopping) {
                // left counts the sentences still untranslated when the drain stopped.
                val left = pl.drainFinals(DRAIN_TIMEOUT_MS)
                if (!stopping) setStatus(
                    if (left == 0) "⚠ 电脑处理跟不上，已停止采集；已收到的句子都已翻译。点 ✕ 结束。"
                    else "⚠ 电脑处理跟不上，已停止采集；还有 $left 句未翻译被放弃。点 ✕ 结束。",
                )
                keepOverlay = true
            }
        } catch (e: Throwable) {
            // On a capture error the same teardown runs before the exception reaches the outer
            // handler.
            onSetupChange = null
            teardown = {
                synchronized(cancelLock) { order.close(); probing?.cancel() }
                exec.shutdownNow(); probeExec.shutdownNow()
                while (!exec.awaitTermination(1, TimeUnit.SECONDS) || !probeExec.awaitTermination(1, TimeUnit.SECONDS))
                    Log.w(TAG, "waiting for the setup worker")
                pl.stop(); pl.awaitStopped()
            }
            teardown()
            throw e
        }
        onSetupChange = null
        teardown = {
            synchronized(cancelLock) { order.close(); probing?.cancel() }
            exec.shutdownNow(); probeExec.shutdownNow()
            while (!exec.awaitTermination(1, TimeUnit.SECONDS) || !probeExec.awaitTermination(1, TimeUnit.SECONDS))
                Log.w(TAG, "waiting for the setup worker")
            pl.stop(); pl.awaitStopped()
        }
        teardown()
        } catch (e: Throwable) {
            Log.w(TAG, "session failed", e)
            setStatus("出错：${e.message}。点 ✕ 结束后可以重新开始。")
            keepOverlay = true
        } finally {
            // The log gets session_end and is closed even after an early return. The models are
            // released whichever way the session ended.
            log?.let { it.write(mapOf("ev" to "session_end", "overloaded" to overloaded)); it.close() }
            synchronized(cancelLock) { pipeline = null }
            asr?.release()
            vad?.release()
            Log.i(TAG, "session released")
            // ended lets start() replace this session. The posted updates check current, so they
            // do nothing after stop().
            if (keepOverlay) {
                ended = true
                Main.post { if (current === this) endedState.value = true }
            } else if (!stopping) Main.post { if (current === this) stop() }
        }
    }

    /**
     * Called by the pipeline for each caption revision, draft or final. The revision is logged and
     * written, and the overlay redraws only when board.accept reports a change.
     */
    private fun onCaption(c: Caption, sl: SessionLog?) {
        val t = c.timing
        Log.i(TAG, "seg=${c.segmentId}.${c.revision}${if (c.isFinal) "F" else "d"} audio=${t.audioMs} wait=${t.segmentWaitMs} asrQ=${t.asrQueueMs} asr=${t.asrMs} mtQ=${t.mtQueueMs} mt=${t.mtMs} mtDone=${t.mtDoneMs} ja=${c.ja.length} zh=${c.zh.length}")
        sl?.write(
            mapOf(
                "ev" to "caption", "seg" to c.segmentId, "rev" to c.revision, "source_rev" to c.sourceRevision,
                "final" to c.isFinal, "ja" to c.ja, "zh" to c.zh,
                "audio_ms" to t.audioMs, "wait_ms" to t.segmentWaitMs,
                "asr_q_ms" to t.asrQueueMs, "asr_ms" to t.asrMs,
                "mt_q_ms" to t.mtQueueMs, "mt_ms" to t.mtMs, "check_ms" to t.checkMs, "done_ms" to t.mtDoneMs,
                "hal" to !c.timeEstimated,
            ),
        )
        if (board.accept(c)) refresh()
    }

    @Volatile private var status = "正在准备…"
    val overlay = OverlayState()
    /**
     * Set only when a session ends but keeps its overlay. start() then stops this session instead
     * of ignoring the call.
     */
    @Volatile var ended = false
        private set
    @Volatile private var notice = ""

    // 一次配置构建用到的设置快照
    private class Snap(prefs: Prefs, wantJev: Boolean) {
        val scene: Scene = prefs.scene
        val source: Lang? = prefs.sourceLang
        val target: Target = prefs.targetLang
        val dedupe: Boolean = prefs.dedupeJoin
        val contextN: Int = if (prefs.contextOn) prefs.contextSentences else 0
        val byok: ByokService? = prefs.byokService()
        val provider: JevProvider = prefs.jevProvider
        /**
         * Null when no judge is wanted, empty for providers that need no key, and otherwise the
         * stored key, which may be null.
         */
        val jevKey: String? = if (!wantJev) null else if (provider.needsKey) prefs.jevKey(provider) else ""

        fun log(): Map<String, Any?> = mapOf(
            "scene" to scene.label,
            "source_lang" to (source?.code ?: "auto"),
            "target_lang" to target.stored,
            "jev" to jevKey?.let { provider.name },
            "jev_model" to jevKey?.let { provider.model },
            "dedupe_join" to dedupe,
            "context_sentences" to contextN,
            "mt_model" to byok?.model,
            "mt_url" to byok?.url,
        )
    }

    companion object {
        private const val TAG = "jpsub"
        /**
         * A change to any of these prefs marks the order as changed and queues a rebuild.
         */
        private val setupKeys = setOf("scene", "scenes", "contextOn", "contextSentences", "dedupeJoin", "jevProvider", "sourceLang", "targetLang")
        private const val ASR_THREADS = 2
        private const val JEV_WAIT_MS = 1_000
        private const val JEV_MAX_UTTERANCE_MS = 5_000
        private const val PLAIN_MAX_UTTERANCE_MS = 7_000
        private const val DRAIN_TIMEOUT_MS = 60_000L

        @Volatile var current: CaptionService? = null
            private set
        @Volatile private var quitting = false

        // 退出前先停掉 sysaudio 子进程
        fun killCapture() { quitting = true; current?.stopCapture() }
        /**
         * Compose state for the UI. runningState follows whether current is set, and endedState is
         * true while the current session has ended but is still shown.
         */
        val runningState = mutableStateOf(false)
        val endedState = mutableStateOf(false)
        val running get() = current != null

        /**
         * start does nothing while a running session hasn't ended; an ended one is stopped first.
         * current is set before begin(), so the first refresh is not skipped.
         */
        fun start(sysaudio: File) {
            current?.let { cur ->
                if (!cur.ended) return
                stop()
            }
            val s = CaptionService(sysaudio)
            current = s
            runningState.value = true
            endedState.value = false
            s.begin()
        }

        /**
         * current is cleared before destroy(), so blocks this instance already posted see that it
         * is no longer current and skip.
         */
        fun stop() {
            val s = current ?: return
            current = null
            runningState.value = false
            endedState.value = false
            s.destroy()
        }
    }
}
