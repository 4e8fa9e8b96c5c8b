/*
 * Tests Pipeline with a fake recogniser and a fake translator. Submitted AsrJobs go to the worker,
 * which recognises and translates them and hands each Caption to a callback that collects it. The
 * recogniser blocks on a semaphore for revision-0 jobs, so a test can keep the worker busy while
 * it queues more jobs, then see from seen which of those jobs ran. The collecting lists are
 * copy-on-write because the worker writes them while the test thread polls them through until, and
 * every pipeline built by pipeline() is stopped after each test.
 */
package io.github.qualeren.simulsub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PipelineTest {
    private val seen = CopyOnWriteArrayList<String>()
    private val prompts = CopyOnWriteArrayList<String>()
    private val captions = CopyOnWriteArrayList<Caption>()
    private val started = mutableListOf<Pipeline>()
    /**
     * The semaphore starts with no permits, so each release lets exactly one blocked revision-0
     * recognition go on.
     */
    private val gate = Semaphore(0)
    private var fail = false

    // Every sample holds seg * 100 + rev. The recogniser notes "seg.rev", waits at the gate for
    // revision 0, fails for segment 99 and reads "s<seg>".
    private val asr = object : Asr {
        override fun recognize(samples: FloatArray): String {
            // Every sample of a job holds the same value, so the first sample is its id; segment 2
            // revision 3 is 203 and records "2.3".
            val id = samples[0].toInt()
            seen += "${id / 100}.${id % 100}"
            if (id % 100 == 0) gate.acquire()
            check(id / 100 != 99) { "boom" }
            return "s${id / 100}"
        }
    }

    private val mt = object : Mt {
        override fun translate(prompt: String): MtResult {
            prompts += prompt
            // A prompt that carries 【注意】, as the retranslation in the check test does, returns
            // fixed, and a failing translator returns empty text.
            return MtResult(if (fail) "" else if ("【注意】" in prompt) "fixed" else "zh", if (fail) 'f' else 'e', null, null)
        }
        override fun cancel() {}
    }

    /**
     * 16 samples per millisecond: the default 100 ms gives 1600 samples, and ms sets how much
     * audio the job counts against maxPendingAudioMs.
     */
    private fun job(seg: Long, rev: Int, final: Boolean = false, eos: Boolean = false, ms: Int = 100) =
        AsrJob(seg, rev, final, FloatArray(16 * ms) { seg * 100f + rev }, 0, endOfSpeech = eos)

    private fun pipeline(maxPending: Long = 30_000, judge: Judge? = null, onFailure: (Throwable) -> Unit = {}, onOverload: () -> Unit = {}) =
        Pipeline(asr, mt, { captions += it }, onOverload = onOverload, onFailure = onFailure, maxPendingAudioMs = maxPending,
            judge = judge, judgeEnds = false, checkTranslations = judge != null).also { it.start(); started += it }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }

    @AfterTest
    fun stop() = started.forEach { it.stop() }

    @Test
    fun `a newer job evicts its segment's queued drafts, a plain draft never an end-of-speech one, and no job a final`() {
        val p = pipeline()
        p.submit(job(1, 0))
        until { "1.0" in seen }
        // Job 1.0 holds the worker, so these four wait in the queue; 2.4 drops the plain drafts
        // 2.1 and 2.3, but as a plain draft it keeps the end-of-speech 2.2.
        listOf(job(2, 1), job(2, 2, eos = true), job(2, 3), job(2, 4)).forEach { p.submit(it) }
        gate.release()
        until { "2.4" in seen }
        p.submit(job(5, 0))
        until { "5.0" in seen }
        // Behind the blocked 5.0, the end-of-speech 3.3 drops the end-of-speech 3.2, while the
        // final 3.1 stays.
        p.submit(job(3, 1, final = true))
        p.submit(job(3, 2, eos = true))
        p.submit(job(3, 3, eos = true))
        gate.release()
        until { "3.3" in seen }
        assertEquals(listOf("1.0", "2.2", "2.4", "5.0", "3.1", "3.3"), seen)
    }

    @Test
    fun `finals past maxPendingAudioMs overload the pipeline once and it refuses audio from then on`() {
        var overloads = 0
        val p = pipeline(maxPending = 1000) { overloads++ }
        // This revision-0 final stays at the gate, so its 600 ms still count; the 5000 ms draft
        // does not add to the total.
        assertTrue(p.submit(job(1, 0, final = true, ms = 600)))
        assertTrue(p.submit(job(2, 1, ms = 5000)))
        assertEquals(0, overloads)
        // 600 + 500 = 1100 ms of finals passes the 1000 ms limit, so the pipeline overloads once;
        // after that, submit returns false without a second overload.
        assertTrue(p.submit(job(2, 2, final = true, ms = 500)))
        assertEquals(1, overloads)
        assertFalse(p.submit(job(3, 1, final = true)))
        assertEquals(1, overloads)
    }

    @Test
    fun `drainFinals refuses audio, drops queued drafts and returns the finals not done in time`() {
        val p = pipeline()
        p.submit(job(1, 0, final = true))
        until { "1.0" in seen }
        p.submit(job(2, 1, final = true))
        p.submit(job(3, 1, eos = true))
        Thread { Thread.sleep(300); gate.release() }.start()
        // The helper thread frees 1.0 after 300 ms. The result 0 means every final finished within
        // the 5 s, and the end-of-speech 3.1 was dropped without being recognised.
        assertEquals(0, p.drainFinals(5_000))
        assertFalse(p.submit(job(4, 1, final = true)))
        assertEquals(listOf("1.0", "2.1"), seen)
        assertEquals(listOf(1L, 2L), captions.map { it.segmentId })
        // In this second pipeline 5.0 never gets a permit, so with 200 ms to drain, both 5.0 and
        // 6.1 are counted as not done.
        val q = pipeline()
        q.submit(job(5, 0, final = true))
        until { "5.0" in seen }
        q.submit(job(6, 1, final = true))
        assertEquals(2, q.drainFinals(200))
    }

    @Test
    fun `a failed translation shows a final as 翻译失败 with its source and drops a draft`() {
        fail = true
        val p = pipeline()
        p.submit(job(1, 1))
        // Waiting for the draft's prompt lets the draft be translated before the final arrives,
        // which would otherwise drop it from the queue.
        until { prompts.size == 1 }
        p.submit(job(1, 2, final = true))
        until { captions.isNotEmpty() }
        assertEquals(listOf("[翻译失败] s1" to true), captions.map { it.zh to it.isFinal })
    }

    @Test
    fun `the check retranslates a final only from FIX_MIN_CONFIDENCE and publishes it as the next revision`() {
        val judge = object : Judge {
            override fun unfinished(text: String) = error("not asked")
            // The fix threshold lies between 0.59 and 0.6, so s1 is kept and s2 is retranslated.
            override fun mistranslation(ja: String, zh: String) =
                JevCall("", 200, null, 0, null, mapOf("choice" to "negation", "confidence" to if (ja == "s1") 0.59 else 0.6))
            override fun cancel() {}
        }
        val p = pipeline(judge = judge)
        p.submit(job(1, 1, final = true))
        p.submit(job(2, 1, final = true))
        until { captions.size == 4 }
        // Sorting by segmentId * 10 + revision orders by segment, then by revision, while
        // revisions stay below 10; each final first shows as a non-final revision 1, then as the
        // final revision 2.
        val shown = captions.sortedBy { it.segmentId * 10 + it.revision }
        assertEquals(listOf(Triple(1L, 1, "zh"), Triple(1L, 2, "zh"), Triple(2L, 1, "zh"), Triple(2L, 2, "fixed")),
            shown.map { Triple(it.segmentId, it.revision, it.zh) })
        assertEquals(listOf(false, true, false, true), shown.map { it.isFinal })
    }

    @Test
    fun `the translator gets the last two finals as context, never the sentence itself`() {
        val p = pipeline()
        // Each prompt holds up to two earlier finals under 【前文】 and the sentence under 【当前句】; s1
        // has no earlier final, so its prompt has no 【前文】.
        for (s in 1L..4L) p.submit(job(s, 1, final = true))
        until { captions.size == 4 }
        assertEquals(listOf("【当前句】\ns1", "【前文】\ns1\n\n【当前句】\ns2", "【前文】\ns1\ns2\n\n【当前句】\ns3",
            "【前文】\ns2\ns3\n\n【当前句】\ns4"), prompts)
    }

    @Test
    fun `a worker failure reaches onFailure and the pipeline refuses audio after it`() {
        val failures = CopyOnWriteArrayList<Throwable>()
        val p = pipeline(onFailure = { failures += it })
        p.submit(job(99, 1))
        until { failures.isNotEmpty() }
        assertEquals("boom", failures.single().message)
        assertFalse(p.submit(job(2, 1)))
    }

    @Test
    fun `a hold hint from UNFINISHED_THRESHOLD turns false while the judge is paused or limited after the verdict`() {
        var paused: JevLimit? = null
        var limitedBelow = 0
        val judge = object : Judge {
            // Scores of 0.65 for s1 and 0.64 for s2 put UNFINISHED_THRESHOLD between them, so only
            // segment 1 gets a true hint; 3 is the verdict's generation.
            override fun unfinished(text: String) =
                JevCall("", 200, null, 0, null, mapOf("noul" to if (text == "s1") 0.65 else 0.64), gen = 3)
            override fun mistranslation(ja: String, zh: String) = error("not asked")
            override fun cancel() {}
            override fun paused() = paused
            // Limited for every generation from 0 to limitedBelow − 1, so 0 means no limit.
            override fun limitedAfter(gen: Int) = gen in 0 until limitedBelow
        }
        val p = Pipeline(asr, mt, {}, judge = judge).also { it.start(); started += it }
        assertTrue(p.judged(1))
        p.submit(job(1, 1, eos = true))
        until { p.holdHint(1, 1) != null }
        p.submit(job(2, 1, eos = true))
        until { p.holdHint(2, 1) != null }
        assertEquals(listOf(true, false), listOf(p.holdHint(1, 1), p.holdHint(2, 1)))
        // A limit from before the verdict's generation (3) does not count.
        limitedBelow = 3
        assertEquals(true, p.holdHint(1, 1))
        limitedBelow = 4
        // With limitedBelow at 4, generation 3 counts as limited after the verdict, and the hint
        // turns false.
        assertEquals(false, p.holdHint(1, 1))
        limitedBelow = 0
        paused = JevLimit(Long.MAX_VALUE, null, false)
        assertEquals(false, p.holdHint(1, 1))
        assertFalse(p.judged(3))
    }

    @Test
    fun `join spaces only spaced-script words and joinWithoutRepeat drops an overlap the whole text has once`() {
        assertEquals("hello world", Pipeline.join("hello", "world"))
        assertEquals("東京Tokyo", Pipeline.join("東京", "Tokyo"))
        val kept = "we went to the park"
        // "the park" ends the kept text and starts the new text. It is dropped when the whole text
        // holds it only once; in the next case the whole text has it twice, so it stays.
        assertEquals("we went to the park was", Pipeline.joinWithoutRepeat(kept, "the park was", "we went to the park was"))
        assertEquals("we went to the park the park was", Pipeline.joinWithoutRepeat(kept, "the park was", "we went to the park the park was"))
        // "see" is not a whole word of "seen", so nothing overlaps.
        assertEquals("I see seen it", Pipeline.joinWithoutRepeat("I see", "seen it", "I see seen it"))
        assertEquals("東京タワーに行く", Pipeline.joinWithoutRepeat("東京タワーに", "タワーに行く", "東京タワーに行く"))
        // abcd and acd share acd, so the length is 3; abc and cab share at most ab, so the length
        // is 2.
        assertEquals(3, Pipeline.lcsLength("abcd", "acd"))
        assertEquals(2, Pipeline.lcsLength("abc", "cab"))
    }
}
