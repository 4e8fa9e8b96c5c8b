package io.github.qualeren.simulsub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** 单调时钟（毫秒）：不受系统时间调整影响。 */
fun monoMs(): Long = System.nanoTime() / 1_000_000

/**
 * Live subtitle pipeline: recognition, then translation, each on its own
 * worker thread, plus optional threads for end-of-speech judging and for
 * checking final translations.
 *
 * - [submit] feeds audio jobs; [holdHint] and [judged] answer the audio
 *   thread from maps and volatile fields without waiting on the judge.
 * - Queues and backlog counters are guarded by [lock]; no thread sleeps
 *   while holding it.
 * - [setSetup] changes backends for segments that have not been bound yet;
 *   work already bound keeps its setup.
 */
class Pipeline(
    private val asr: Asr,
    mt: Mt,
    private val onCaption: (Caption) -> Unit,
    /** Finals not yet fully processed. */
    private val onBacklog: (backlog: Int) -> Unit = {},
    private val onOverload: () -> Unit = {},
    private val onFailure: (Throwable) -> Unit = {},
    private val maxPendingAudioMs: Long = 30_000,
    private val clock: () -> Long = { monoMs() },
    private val sampleRate: Int = 16_000,
    scene: Scene = Scene.GENERAL,
    source: Lang? = Lang.JA,
    target: Target = Target.ZH,
    private val judge: Judge? = null,
    /** Ask the judge whether end-of-speech drafts are unfinished sentences. */
    private val judgeEnds: Boolean = true,
    dedupeJoin: Boolean = false,
    /** Source sentences given to the translator as context. */
    previousSentences: Int = PREVIOUS_SENTENCES,
    /** Check final translations and retranslate on a confident mistranslation verdict. */
    private val checkTranslations: Boolean = false,
    setupVersion: Int = 0,
    private val log: (Map<String, Any?>) -> Unit = {},
    /** Read per use: whether draft captions are translated. */
    private val drafts: () -> Boolean = { true },
    private val onService: (jev: Boolean, call: ServiceCall) -> Unit = { _, _ -> },
) {
    // The setup new segments bind to; replaced by setSetup.
    @Volatile private var current = Setup(
        mt,
        scene,
        source,
        target,
        judge,
        dedupeJoin,
        previousSentences,
        setupVersion,
    )
    // Every setup installed so far, so stop() can cancel all of them.
    private val live = ConcurrentHashMap.newKeySet<Setup>().apply { add(current) }
    // Each segment is bound once to a setup, at first contact.
    private val segSetup = ConcurrentHashMap<Long, Setup>()

    // Hold hints per (segment, revision), with the judge generation they came from.
    private val hints = ConcurrentHashMap<Pair<Long, Int>, Pair<Boolean?, Int>>()
    // Only the newest end candidate waits for the judge.
    private val pendingJudge = AtomicReference<Triple<AsrJob, String, Setup>?>(null)
    private val hintsUsed = ConcurrentHashMap.newKeySet<Pair<Long, Int>>()
    @Volatile private var lastFinalSeg = -1L

    // Guards the queues and the backlog counters below.
    private val lock = Any()
    private val asrQueue = LinkedBlockingDeque<Queued>()
    private val mtQueue = LinkedBlockingDeque<MtJob>()

    // Audio of accepted finals not yet published.
    private var pendingFinalAudioMs = 0L
    // Finals taken off a queue and not yet handed on or published.
    private var inFlightFinals = 0
    @Volatile private var running = false
    @Volatile private var overloaded = false
    // Set when a worker died; new audio is refused from then on.
    @Volatile private var failed = false
    private var threads: List<Thread> = emptyList()

    // ASR thread only
    private val segDrafts = HashMap<Long, MutableList<Pair<Int, String>>>()

    // MT thread only
    private val recentFinals = ArrayDeque<String>()
    private var rememberedSeg = 0L
    private val contexts = HashMap<Long, List<String>>()
    private var lastMt: LastMt? = null

    // Shared between the MT and check threads. inCheck counts finals that
    // left mtQueue and wait for, or are in, the check.
    private val retryQueue = LinkedBlockingDeque<Retry>()
    private val checkQueue = LinkedBlockingDeque<ToCheck>()
    private var inCheck = 0

    private class Queued(val job: AsrJob, val submittedAt: Long)

    private class MtJob(
        val q: Queued,
        val ja: String,
        val asrStartAt: Long,
        val asrEndAt: Long,
        /** The setup bound to this segment; the check and any
         *  retranslation run on it whatever `current` became. */
        val setup: Setup,
    )

    private class LastMt(
        val seg: Long,
        val rev: Int,
        val prompt: String,
        val result: MtResult,
        val setup: Int,
    )

    private class Retry(
        val j: MtJob,
        val note: String,
        val previous: List<String>,
        /** A stale retranslation must neither spend a request nor publish. */
        val stale: () -> Boolean,
    ) {
        val done = CountDownLatch(1)

        @Volatile var result: MtResult? = null
        @Volatile var ms = 0L

        // Set before the latch is released, so a waiting checker can tell a
        // crashed retranslation from one without a result.
        @Volatile var crashed = false
    }

    private class ToCheck(
        val j: MtJob,
        val zh: String,
        /** Whether zh is a real translation; failed translations are kept
         *  for display but must not reach a checker. */
        val needsCheck: Boolean,
        val start: Long,
        val mtMs: Long,
        val previous: List<String>,
    )

    /** Install a new setup for segments bound from now on. [beforeVisible]
     *  runs under [lock] before the setup becomes current.
     *  @return false when the pipeline is not running. */
    fun setSetup(s: Setup, beforeVisible: () -> Unit = {}): Boolean {
        synchronized(lock) {
            if (!running) return false
            // Runs before any segment can bind to the new setup.
            beforeVisible()
            // Added to live before becoming current, so a stop() that starts after this block also
            // cancels it.
            live.add(s)
            current = s
        }
        // A caller that passed the liveness check before stop() must not leave a
        // replacement backend alive with no pipeline owner.
        if (!running) {
            s.mt.cancel()
            s.judge?.cancel()
        }
        return true
    }

    /** The setup a segment's work runs with, bound at first contact. */
    private fun setupOf(seg: Long): Setup = segSetup.getOrPut(seg) { current }

    /** Forget segments that finished long ago. */
    private fun forget(seg: Long) {
        segSetup.remove(seg)
        // Pruning starts past 64 bound segments. Example: at seg 100, keys below 68 are removed.
        if (segSetup.size > 64) segSetup.keys.removeIf { it < seg - 32 }
    }

    /** Whether a segment's end is judged asynchronously by its setup's judge. */
    fun judged(segmentId: Long): Boolean =
        setupOf(segmentId).let { it.judge != null && judgeEnds && it.judge.paused() == null }

    /** Hold verdict for the audio thread: null when there is none, false
     *  when the judge is paused or limited since the verdict. */
    fun holdHint(segmentId: Long, revision: Int): Boolean? {
        // Map lookup only: the audio thread must not block on the judge.
        val (hold, gen) = hints[segmentId to revision] ?: (null to -1)
        // This is a plain lookup: unlike judged(), it never binds a segment to a setup.
        val setup = segSetup[segmentId]
        // Any pause, or a limit at or after the hint's generation, turns a stored hold into false.
        val effective = if (setup?.judge?.let { it.paused() != null || it.limitedAfter(gen) } == true) false else hold
        if (effective == null) return null
        // Logged once per (segment, revision).
        if (hintsUsed.add(segmentId to revision))
            log(mapOf("ev" to "hint_used", "seg" to segmentId, "rev" to revision, "hold" to effective))
        return effective
    }

    fun start() {
        // start() can run only once, because threads is never emptied again.
        check(threads.isEmpty()) { "Pipeline is single-use" }
        running = true
        threads = listOfNotNull(
            Thread(guarded(::asrLoop), "jpsub-asr"),
            Thread(guarded(::mtLoop), "jpsub-mt"),
            if (judgeEnds) Thread(guarded(::judgeLoop), "jpsub-jev") else null,
            if (checkTranslations) Thread(guarded(::checkLoop), "jpsub-check") else null,
        ).onEach { it.start() }
    }

    fun stop() {
        synchronized(lock) { running = false }
        for (s in live) {
            s.mt.cancel()
            s.judge?.cancel()
        }
        threads.forEach { it.interrupt() }
    }

    fun awaitStopped() = threads.forEach { it.join() }

    /**
     * Refuse new audio, drop queued drafts, and wait up to [timeoutMs] for
     * the pending finals before stopping.
     * @return finals still unfinished after stopping.
     */
    fun drainFinals(timeoutMs: Long): Int {
        synchronized(lock) {
            overloaded = true
            // The overloaded flag refuses new audio. Only finals remain to be waited for.
            asrQueue.removeIf { !it.job.isFinal }
            mtQueue.removeIf { !it.q.job.isFinal }
        }
        val deadline = clock() + timeoutMs
        while (running && !failed && clock() < deadline) {
            val remaining = synchronized(lock) { pendingFinals() + inFlightFinals }
            if (remaining <= 0) break
            Thread.sleep(20)
        }
        stop()
        awaitStopped()
        // Counted after the workers have joined, so the number no longer changes.
        return synchronized(lock) { pendingFinals() + inFlightFinals }
    }

    /** @return false = rejected: not running, overloaded, or a worker failed. */
    fun submit(job: AsrJob): Boolean {
        val backlog = synchronized(lock) {
            if (!running || overloaded || failed) return false
            // A newer chunk of the same segment makes queued drafts
            // unreachable; finals are never evicted. An end-of-speech draft
            // is only evicted by a final or another end-of-speech job.
            val evicts = job.isFinal || job.endOfSpeech
            // Example: a plain draft evicts only plain drafts of its segment. A final or
            // end-of-speech job also evicts queued end-of-speech drafts.
            asrQueue.removeIf {
                it.job.segmentId == job.segmentId && !it.job.isFinal &&
                    (evicts || !it.job.endOfSpeech)
            }
            if (job.isFinal) {
                if (job.segmentId > lastFinalSeg) lastFinalSeg = job.segmentId
                pendingFinalAudioMs += audioMs(job)
                // overloaded is never cleared in this class, so every later submit is refused.
                if (pendingFinalAudioMs > maxPendingAudioMs) overloaded = true
            }
            asrQueue.addLast(Queued(job, clock()))
            pendingFinals()
        }
        onBacklog(backlog)
        // Only the submit that crossed the limit normally gets here with overloaded set. Later
        // ones return false earlier.
        if (overloaded) onOverload()
        return true
    }

    /** Runs a worker body, reporting its failure while the pipeline is running. */
    private fun guarded(body: () -> Unit): Runnable = Runnable {
        try {
            body()
        } catch (e: InterruptedException) {
            // stop() interrupts the workers, so an interrupt after stop is expected and not
            // reported.
            if (running) {
                failed = true
                onFailure(e)
            }
        } catch (t: Throwable) {
            // failed is set even after stop, so drainFinals' wait ends early.
            failed = true
            if (running) onFailure(t)
        }
    }

    /** Poll under the lock, counting a taken final as in flight; sleep
     *  outside the lock when the queue is empty. */
    private fun <T> take(q: LinkedBlockingDeque<T>, isFinal: (T) -> Boolean): T? {
        val j = synchronized(lock) {
            // The final is counted in the same locked step that removes it from the queue.
            // pendingFinals() + inFlightFinals therefore never misses a final that is moving
            // between stages.
            q.pollFirst()?.also { if (isFinal(it)) inFlightFinals++ }
        }
        if (j == null) Thread.sleep(10)
        return j
    }

    /**
     * Recognize one job, keeping text that an earlier draft of the segment
     * had but this recognition lost.
     *
     * When the latest long enough draft is poorly covered by the new text,
     * the audio after that draft is recognized separately. If the tail and
     * the whole agree, the draft text and the tail are joined instead.
     * Draft results are remembered per segment for later jobs.
     */
    private fun recognizeKeepingLostDraft(job: AsrJob, setup: Setup): String {
        val recognized = asr.recognize(job.samples).trim()
        val drafts = segDrafts.getOrPut(job.segmentId) { mutableListOf() }
        // Drafts are kept only for the last few segments.
        segDrafts.keys.removeIf { it < job.segmentId - 4 }
        val kept = drafts.lastOrNull {
            // The draft must be shorter than this job and at least LOST_MIN_SAMPLES long (1.5 s at
            // 16 kHz). It also needs at least LOST_MIN_CHARS characters. Fewer than half of its
            // characters must survive in the new text. Example: 10 draft chars with an LCS of 4
            // gives 0.4, so the draft is kept.
            it.first < job.samples.size && it.first >= LOST_MIN_SAMPLES && it.second.length >= LOST_MIN_CHARS
        }?.takeIf { keptRatio(it.second, recognized) < 0.5 }
        val text = if (kept != null && running) {
            val tail = job.samples.copyOfRange(kept.first, job.samples.size)
            // A tail shorter than a fifth of a second is not recognized. At 16 kHz that is 3200
            // samples. The tail is then empty and never confirmed.
            val tailPhrase = if (tail.size >= sampleRate / 5) asr.recognize(tail).trim() else ""
            val common = lcsLength(recognized, tailPhrase)
            // Both texts must share at least 70% of their length. Example: whole 10 chars, tail 8,
            // common 7 gives 7 ≥ 7 and 7 ≥ 5.6, so it is confirmed.
            val confirmed = tailPhrase.isNotEmpty() && common >= LOST_TAIL_SHARE * recognized.length &&
                common >= LOST_TAIL_SHARE * tailPhrase.length
            log(mapOf(
                "ev" to (if (confirmed) "asr_keep" else "asr_check"), "seg" to job.segmentId,
                "rev" to job.revision, "whole" to recognized, "kept" to kept.second,
                "kept_samples" to kept.first, "tail" to tailPhrase,
            ))
            if (!confirmed) recognized
            else if (setup.dedupeJoin) joinWithoutRepeat(kept.second, tailPhrase, recognized)
            else join(kept.second, tailPhrase)
        } else {
            recognized
        }
        // Only drafts are remembered, with their joined text. Finals never serve as a later
        // reference.
        if (!job.isFinal) drafts.add(job.samples.size to text)
        return text
    }

    private fun asrLoop() {
        while (running && !failed) {
            val q = take(asrQueue) { it.job.isFinal } ?: continue
            // End-of-speech drafts are never skipped, because the judge needs them.
            if (!q.job.isFinal && !q.job.endOfSpeech && skipDisplayDraft()) continue
            val setup = setupOf(q.job.segmentId)
            val start = clock()
            val ja = recognizeKeepingLostDraft(q.job, setup)
            val end = clock()
            if (!running) return
            log(mapOf(
                "ev" to "asr", "seg" to q.job.segmentId, "rev" to q.job.revision,
                "final" to q.job.isFinal, "eos" to q.job.endOfSpeech,
                "audio_ms" to audioMs(q.job), "ms" to end - start, "text" to ja,
            ))
            // `judged()` may be stale; recheck the state of this setup here.
            if (judgeEnds && q.job.endOfSpeech) {
                val sj = setup.judge
                if (ja.isNotEmpty() && sj != null && sj.paused() == null) {
                    // Publish only the latest candidate.
                    pendingJudge.set(Triple(q.job, ja, setup))
                } else {
                    // With no judge, a paused judge or empty text, "do not hold" is stored at
                    // once, so holdHint answers without waiting.
                    hints[q.job.segmentId to q.job.revision] = false to -1
                }
            }
            synchronized(lock) {
                // An empty draft gets no MT job, but a final always does, even when empty, so the
                // backlog counters settle.
                if (q.job.isFinal || ja.isNotEmpty()) {
                    // The MT queue keeps one current draft per segment.
                    // Finals are unique and must all be translated.
                    mtQueue.removeIf {
                        it.q.job.segmentId == q.job.segmentId && !it.q.job.isFinal
                    }
                    // When draft captions are off, the older queued draft is still removed.
                    if (q.job.isFinal || drafts()) {
                        mtQueue.addLast(MtJob(q, ja, start, end, setup))
                        // A final on mtQueue is counted there from now on.
                        if (q.job.isFinal) inFlightFinals--
                    }
                }
            }
            if (q.job.isFinal) forget(q.job.segmentId)
        }
    }

    // Asks the judge whether an end-of-speech draft is unfinished and stores
    // the answer as a hold hint.
    private fun judgeLoop() {
        while (running && !failed) {
            // getAndSet takes only the newest candidate. Any candidate replaced before this point
            // is never judged.
            val c = pendingJudge.getAndSet(null)
            if (c == null) { Thread.sleep(10); continue }
            val (job, ja, setup) = c
            val judge = setup.judge ?: continue
            val call = judge.unfinished(ja)
            if (!running) {
                logJev("unfinished", job, call, "stopped"); return
            }
            reportJev(call, judge, setup)
            val limited = call.limit != null || judge.paused() != null ||
                judge.limitedAfter(call.gen)
            // A limited judge yields false, not null, so a "do not hold" hint is still stored. A
            // missing probability stores nothing.
            val unfinished = if (limited) false else call.noul?.let { it >= UNFINISHED_THRESHOLD }
            if (unfinished != null) {
                hints[job.segmentId to job.revision] = unfinished to call.gen
                // Hints and their log marks are kept only for the last 8 segments.
                hints.keys.removeIf { it.first < job.segmentId - 8 }
                hintsUsed.removeIf { it.first < job.segmentId - 8 }
            }
            logJev("unfinished", job, call, when {
                unfinished == null -> "none"
                // "late" means a final for this or a later segment was already submitted when the
                // verdict arrived.
                job.segmentId <= lastFinalSeg -> "late"
                unfinished -> "hold"
                else -> "finish"
            })
        }
    }

    private fun logJev(kind: String, job: AsrJob, c: JevCall, action: String) = log(mapOf(
        "ev" to "jev", "kind" to kind, "seg" to job.segmentId, "rev" to job.revision,
        "request" to c.request, "status" to c.status, "response" to c.response,
        "ms" to c.ms, "error" to c.error, "action" to action,
    ))

    /** Reports a judge call to [onService]; cancelled and paused calls are
     *  not reported. */
    private fun reportJev(c: JevCall, judge: Judge, setup: Setup) {
        if (c.error == "cancelled" || c.error == "paused") return
        val paused = judge.paused()
        // An installing pause is not reported as a limit.
        val limit = c.limit ?: paused?.takeIf { it !== JevLimit.INSTALLING }
        val limited = c.limit != null || paused != null || c.status == 429
        onService(true, ServiceCall(
            c.answer != null && !limited,
            c.status,
            c.error,
            limit,
            setup.version,
            limited,
        ))
    }

    /** The previous final sentences used as context for a segment, fixed at
     *  the segment's first translation. */
    private fun previousFor(seg: Long, n: Int): List<String> =
        contexts[seg] ?: recentFinals.toList().takeLast(n).also {
            // Context is stored only once the previous segment's final is remembered. Otherwise it
            // is recomputed on every call. Example: rememberedSeg 5 stores context for seg 6, but
            // not for seg 8.
            if (rememberedSeg >= seg - 1) {
                contexts.keys.removeIf { it < seg - 8 }
                contexts[seg] = it
            }
        }

    private fun rememberFinal(seg: Long, ja: String) {
        rememberedSeg = maxOf(rememberedSeg, seg)
        if (ja.isBlank()) return
        recentFinals.addLast(ja)
        // At most MAX_PREVIOUS_SENTENCES are kept. Each setup then takes its own previousSentences
        // from these.
        while (recentFinals.size > MAX_PREVIOUS_SENTENCES) recentFinals.removeFirst()
    }

    /** Translate, reusing the last usable result when segment, prompt and
     *  setup version are unchanged. */
    private fun translate(
        job: AsrJob,
        setup: Setup,
        attempt: Int,
        ja: String,
        notes: List<String>,
        previous: List<String>,
    ): MtResult? {
        val prompt = byokUser(ja, notes, previous)
        // A reused result spends no request and is not reported to onService. Only usable results
        // are stored for reuse.
        val reusable = lastMt?.takeIf {
            it.seg == job.segmentId && it.prompt == prompt && it.setup == setup.version
        }
        val t0 = clock()
        val result = reusable?.result ?: setup.mt.translate(prompt)
        log(mapOf(
            "ev" to "mt", "seg" to job.segmentId, "rev" to job.revision,
            "final" to job.isFinal, "attempt" to attempt, "prompt" to prompt,
            "request" to result?.request, "raw" to result?.raw, "stop" to result?.stop?.toString(),
            "http" to result?.http, "response" to result?.response, "error" to result?.error,
            "prompt_tokens" to result?.promptTokens, "output_tokens" to result?.outputTokens,
            "first_content_ms" to result?.firstContentMs,
            "cached_tokens" to result?.cachedTokens,
            "thinking" to result?.thinking,
            "ms" to clock() - t0, "reused" to (reusable != null), "reused_from" to reusable?.rev,
            "setup" to setup.version,
        ))
        val r = result ?: return null
        if (reusable == null && r.usable) lastMt = LastMt(job.segmentId, job.revision, prompt, r, setup.version)
        // Cancelled calls and calls that end after stop are not reported.
        if (reusable == null && running && r.error != "cancelled") {
            onService(false, ServiceCall(r.usable, r.http ?: 0, r.error, null, setup.version))
        }
        return r
    }

    /**
     * Judge a final translation and retranslate at most once, on the MT
     * thread, when the judge confidently reports a mistranslation.
     */
    private fun checked(
        j: MtJob,
        zh: String,
        previous: List<String>,
        judgeMs: (Long) -> Unit,
        retryMs: (Long) -> Unit,
    ): String {
        val judge = j.setup.judge ?: return zh
        if (!checkTranslations) return zh
        // Failed first-pass output has no source-target pair to judge.
        if (zh.isEmpty()) return zh
        val job = j.q.job
        val c0 = clock()
        val call = judge.mistranslation(j.ja, zh)
        judgeMs(clock() - c0)
        if (!running) {
            logJev("mistranslation", job, call, "stopped"); return zh
        }
        reportJev(call, judge, j.setup)
        val livePause = call.limit != null || judge.paused() != null
        val note = if (livePause || judge.limitedAfter(call.gen)) null
            else call.choice?.let { fixNote(it, j.setup.source, j.setup.target) }
                // A verdict below the confidence floor does not cause an
                // additional API call.
                ?.takeIf { call.confidence?.let { c -> c >= FIX_MIN_CONFIDENCE } == true }
        if (note == null) {
            val action = if (call.answer == null) "none" else "keep"
            logJev("mistranslation", job, call, action)
            return zh
        }
        logJev("mistranslation", job, call, "retranslate:${call.choice}")
        // The staleness test captures the verdict's generation. A pause or limit after this
        // verdict makes the request stale, both before the MT call and after it.
        val req = Retry(j, note, previous) { judge.paused() != null || judge.limitedAfter(call.gen) }
        synchronized(lock) { retryQueue.addLast(req) }
        // Wait for the MT thread, giving up when the pipeline stops or fails.
        while (running && !failed && !req.done.await(20, TimeUnit.MILLISECONDS)) Unit
        // Rethrowing on the check thread makes guarded() report the failure there too, instead of
        // publishing the unchecked text.
        if (req.crashed) error("retranslation failed on the MT thread")
        retryMs(req.ms)
        // A pause or limit since the verdict discards the retranslation.
        if (req.stale()) return zh
        return req.result?.takeIf { it.usable }?.text ?: zh
    }

    /**
     * Mistranslation check and correction of final captions, off the MT
     * thread so a slow check does not delay the next sentences.
     */
    private fun checkLoop() {
        while (running && !failed) {
            val job = synchronized(lock) { checkQueue.pollFirst() }
            if (job == null) { Thread.sleep(10); continue }
            val original = job.j.q.job
            var checkMs = 0L
            var retryMs = 0L
            val zh = if (job.needsCheck) checked(
                job.j, job.zh, job.previous, { checkMs = it }, { retryMs = it },
            ) else job.zh
            if (!running || failed) return
            // The caption is published outside the lock.
            val end = clock()
            // The checked caption uses revision + 1, so it supersedes the provisional caption
            // shown with job.revision. mtMs includes the retranslation time.
            onCaption(caption(job.j, true, original.revision + 1, zh, job.start, end, job.mtMs + retryMs, checkMs))
            val backlog = synchronized(lock) {
                // The final's audio and counters are released only after its caption is published.
                pendingFinalAudioMs -= audioMs(original)
                inCheck--; inFlightFinals--; pendingFinals() + inFlightFinals
            }
            onBacklog(backlog)
        }
    }

    // Translates queued jobs; retranslation requests from the checker take
    // precedence over new work.
    private fun mtLoop() {
        while (running && !failed) {
            // Retranslations run before new work, because a checker thread is blocked waiting on
            // each one.
            val req = synchronized(lock) { retryQueue.pollFirst() }
            if (req != null) {
                // The latch is released however this call ends: the checker
                // waits on nothing else.
                try {
                    val t0 = clock()
                    // A stale request must not spend MT quota.
                    if (!req.stale())
                        req.result = translate(req.j.q.job, req.j.setup, 2, req.j.ja, listOf(req.note), req.previous)
                    req.ms = clock() - t0
                } catch (t: Throwable) {
                    req.crashed = true
                    // Rethrown so guarded() marks the pipeline failed. crashed is set before the
                    // finally block releases the latch.
                    throw t
                } finally {
                    req.done.countDown()
                }
                continue
            }
            val j = take(mtQueue) { it.q.job.isFinal } ?: continue
            if (!j.q.job.isFinal && skipDisplayDraft()) continue
            val job = j.q.job
            val start = clock()
            val previous = previousFor(job.segmentId, j.setup.previousSentences)
            val r = if (j.ja.isEmpty()) null
                else translate(job, j.setup, 1, j.ja, listOf(), previous)
            // Remembered after translating, so a final never appears in its own context. This
            // happens even when translation failed, since the context is source text.
            if (job.isFinal) rememberFinal(job.segmentId, j.ja)
            if (!running) return
            // A failed final carries a marker; a failed draft is dropped.
            val zh = (if (j.ja.isEmpty()) "" else r?.takeIf { it.usable }?.text)
                ?: if (job.isFinal) "[翻译失败] ${j.ja}" else continue
            val end = clock()
            if (job.isFinal && checkTranslations) {
                // A "[翻译失败]" marker is not real. It gets no provisional caption and never reaches
                // the checker, but it still goes through checkQueue, so finals are published in
                // order.
                val real = r?.takeIf { it.usable } != null && zh.isNotEmpty()
                // Show the first translation while the check runs.
                if (real) onCaption(caption(j, false, job.revision, zh, start, end, end - start))
                synchronized(lock) {
                    // The final stays counted in inFlightFinals while it waits for the check.
                    // inCheck lets skipDisplayDraft subtract it, so a slow check does not keep
                    // drafts suppressed.
                    inCheck++
                    checkQueue.addLast(ToCheck(j, zh, real, start, end - start, previous))
                }
                continue
            }
            // The backlog is read before inFlightFinals drops. The report below subtracts one for
            // the published final, while draft skipping stays on until its caption is out.
            val backlog = synchronized(lock) {
                if (job.isFinal) pendingFinalAudioMs -= audioMs(job)
                pendingFinals() + inFlightFinals
            }
            onCaption(caption(j, job.isFinal, job.revision, zh, start, end, end - start))
            // Released only after onCaption, so no draft caption can slip in ahead of this final.
            if (job.isFinal) synchronized(lock) { inFlightFinals-- }
            onBacklog(backlog - if (job.isFinal) 1 else 0)
        }
    }

    private fun caption(
        j: MtJob,
        isFinal: Boolean,
        revision: Int,
        zh: String,
        start: Long,
        end: Long,
        mtMs: Long,
        checkMs: Long = 0,
    ): Caption {
        val job = j.q.job
        return Caption(
            job.segmentId,
            revision,
            isFinal,
            j.ja,
            zh.trim(),
            Timing(
                audioMs(job),
                j.q.submittedAt - job.audioEndAt,
                j.asrStartAt - j.q.submittedAt,
                j.asrEndAt - j.asrStartAt,
                start - j.asrEndAt,
                mtMs,
                end - job.audioEndAt,
                checkMs,
            ),
            job.audioEndAt,
            job.timeEstimated,
            job.revision,
        )
    }

    // Example: 24000 samples at 16 kHz give 1500 ms.
    private fun audioMs(job: AsrJob) = job.samples.size * 1000L / sampleRate

    /** Drafts are skipped when draft captions are off, or while a final is
     *  still queued or in flight outside the check. */
    private fun skipDisplayDraft(): Boolean =
        !drafts() || synchronized(lock) {
            // Finals handed to the check thread are excluded, so only finals still queued or
            // translating suppress drafts.
            pendingFinals() + inFlightFinals - inCheck > 0
        }

    // Callers hold lock, so the two queues are counted as one consistent state.
    private fun pendingFinals(): Int = asrQueue.count { it.job.isFinal } +
        mtQueue.count { it.q.job.isFinal }

    companion object {
        // Unfinished-probability from which an end of speech is held.
        const val UNFINISHED_THRESHOLD = 0.65

        // Minimum judge confidence for a fix to trigger a retranslation.
        const val FIX_MIN_CONFIDENCE = 0.6

        // Floors for a draft whose text may have been lost by a later recognition.
        const val LOST_MIN_SAMPLES = 24000
        const val LOST_MIN_CHARS = 5
        const val LOST_TAIL_SHARE = 0.7
        const val PREVIOUS_SENTENCES = 2
        const val MAX_PREVIOUS_SENTENCES = 5
        const val MIN_REPEAT = 3

        /**
         * This joins at the longest suffix of kept that starts tail, at least 3 chars long.
         * Example: "we went to the park" + "the park was" gives "we went to the park was" when
         * whole contains "the park" once.
         */
        fun joinWithoutRepeat(kept: String, tail: String, whole: String): String {
            val max = minOf(kept.length, tail.length)
            for (length in max downTo MIN_REPEAT) {
                val repeated = tail.substring(0, length)
                if (!kept.endsWith(repeated)) continue
                // In spaced scripts the overlap must fall on word boundaries.
                val words = latin(repeated)
                if (words && !boundary(kept, kept.length - length)) continue
                if (words && !boundary(tail, length)) continue
                // Two occurrences in the whole recognition mean the text
                // really repeats, so the tail copy is kept.
                val supported = (0..whole.length - length).count {
                    whole.startsWith(repeated, it) &&
                        (!words || (boundary(whole, it) && boundary(whole, it + length)))
                } >= 2
                val rest = tail.substring(length)
                val drop = if (words) rest.trimStart() else rest
                return join(kept, if (supported) tail else drop)
            }
            return join(kept, tail)
        }

        // Letters of scripts that separate words with spaces.
        private fun spacedLetter(c: Char): Boolean =
            c.isLetter() && when (Character.UnicodeScript.of(c.code)) {
                Character.UnicodeScript.LATIN,
                Character.UnicodeScript.CYRILLIC,
                Character.UnicodeScript.GREEK,
                -> true
                else -> false
            }

        private fun latin(s: String): Boolean = s.any { spacedLetter(it) }

        /**
         * A boundary lies at either end, or wherever a non-word char is on one side.
         */
        private fun boundary(s: String, i: Int): Boolean =
            i <= 0 || i >= s.length || !word(s, i - 1) || !word(s, i)

        // A letter or digit, or an apostrophe between two of them.
        private fun word(s: String, i: Int): Boolean =
            s[i].isLetterOrDigit() || (s[i] == '\'' || s[i] == '\u2019') && i > 0 &&
                i < s.length - 1 && s[i - 1].isLetterOrDigit() && s[i + 1].isLetterOrDigit()

        /** Concatenate, with a space only between two spaced-script words. */
        fun join(a: String, b: String): String = when {
            a.isEmpty() -> b
            b.isEmpty() -> a
            // Example: join("hello", "world") gives "hello world", while join("東京", "Tokyo") gives
            // "東京Tokyo".
            !latin(a) && !latin(b) || a.last().isWhitespace() || b.first().isWhitespace() ||
                cjk(a.last()) || cjk(b.first()) -> a + b
            else -> "$a $b"
        }

        /**
         * Every char from U+2E80 upward counts, except Latin, Cyrillic and Greek letters, so
         * symbols in that range count too.
         */
        private fun cjk(c: Char): Boolean = c >= '\u2e80' && !spacedLetter(c)

        /** Length of the longest common subsequence of [a] and [b]. */
        fun lcsLength(a: String, b: String): Int {
            // One row serves as the table, and diagonal carries the previous row's value at j - 1.
            // Time is |a|·|b| and memory is |b|. Example: lcsLength("abcd", "acd") = 3.
            val dp = IntArray(b.length + 1)
            for (i in a.indices) {
                var diagonal = 0
                for (j in 1..b.length) {
                    val previous = dp[j]
                    dp[j] = if (a[i] == b[j - 1]) diagonal + 1 else maxOf(dp[j], dp[j - 1])
                    diagonal = previous
                }
            }
            return dp[b.length]
        }

        /**
         * The ratio is relative to a's length, so it is not symmetric. An empty a gives 0.
         */
        fun keptRatio(a: String, b: String): Double =
            lcsLength(a, b).toDouble() / maxOf(a.length, 1)
    }

}
