/*
 * Feeds Segmenter synthetic 512-sample frames marked as speech (0.9) or silence (0.1), each
 * timestamped with a running counter n, and inspects the AsrJobs it emits. Each sample holds its
 * frame's index, so a job's first sample and its length show which frames it carries. n keeps
 * counting across feed calls within a test, and going by the counts here, a frame stands for about
 * 32 ms.
 */
package io.github.qualeren.simulsub

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SegmenterTest {
    private val jobs = mutableListOf<AsrJob>()
    private var n = 0
    private val finals get() = jobs.filter { it.isFinal }

    // Frame n holds the value n in every sample and ends at time n, so a job shows which frames it carries.
    private fun Segmenter.feed(count: Int, speech: Boolean) = repeat(count) {
        accept(FloatArray(512) { n.toFloat() }, if (speech) 0.9f else 0.1f, n++.toLong())
    }

    private fun AsrJob.frames() = samples.size / 512
    private fun AsrJob.firstFrame() = samples[0].toInt()

    @Test
    fun `a pause finalizes the segment with its pre-roll and 100 ms of the silence, and the next speech starts a new one`() {
        val seg = Segmenter({ jobs += it })
        seg.feed(10, false)
        seg.feed(30, true)
        seg.feed(12, false)
        assertTrue(finals.isEmpty())
        seg.feed(1, false)
        // 200 ms of pre-roll is the last 6 silent frames (4..9); 3 frames of the 13 silent ones are kept.
        val f = finals.single()
        // That makes frames 4..42, which is 6 + 30 + 3 = 39 frames, with the audio ending at frame
        // 42.
        assertEquals(listOf(4, 39, 42), listOf(f.firstFrame(), f.frames(), f.audioEndAt.toInt()))
        // One draft revision comes before the final.
        assertEquals(listOf(1L to 1, 1L to 2), jobs.map { it.segmentId to it.revision })
        seg.feed(1, true)
        seg.flush()
        assertEquals(2L, jobs.last().segmentId)
    }

    @Test
    fun `a long utterance is cut in the middle of its longest silence and the rest goes on as a new segment`() {
        val seg = Segmenter({ jobs += it }, preRollMs = 0)
        seg.feed(100, true)
        seg.feed(4, false)
        seg.feed(40, true)
        seg.feed(8, false)   // frames 144..151
        seg.feed(66, true)
        assertTrue(finals.isEmpty())
        seg.feed(1, true)    // 219 frames reach 7000 ms
        seg.feed(13, false)
        // The cut falls in the middle of the 144..151 silence, after frame 148, so the first
        // segment is frames 0..148. The rest, frames 149..218, gains 3 of the 13 silent frames
        // when the pause ends it, which makes 73 frames.
        assertEquals(listOf(Triple(1L, 0, 149), Triple(2L, 149, 73)), finals.map { Triple(it.segmentId, it.firstFrame(), it.frames()) })
    }

    @Test
    fun `with a judge a pause sends an end-of-speech candidate that is cut, times out or is held`() {
        // Each talk starts with empty jobs and n = 0, then feeds the same 30 speech frames and 13
        // silent frames.
        fun talk(verdict: Boolean?) = Segmenter({ jobs += it }, preRollMs = 0, hintWaitMs = 300, holdHint = { _, _ -> verdict })
            .apply { jobs.clear(); n = 0; feed(30, true); feed(13, false) }
        talk(false).feed(1, false)
        val tail = jobs[jobs.size - 2]
        assertTrue(tail.endOfSpeech && !tail.isFinal)
        // The candidate and the final both carry the 30 speech frames plus 3 silent ones.
        assertEquals(listOf(33, 33), listOf(tail.frames(), finals.single().frames()))
        // No verdict: the candidate is cut once 300 ms have passed since it was sent.
        talk(null).apply { feed(9, false); assertTrue(finals.isEmpty()); feed(1, false) }
        assertEquals(33, finals.single().frames())
        // Held: the speech after the pause joins the segment, which ends after 1500 ms of silence.
        talk(true).apply { feed(5, false); feed(10, true); feed(46, false); assertTrue(finals.isEmpty()); feed(1, false) }
        // Held, the segment holds 30 + 13 + 5 + 10 frames plus 3 kept silent frames, 61 in all;
        // the silence that ends it is 47 frames, about 1500 ms.
        assertEquals(1L to 61, finals.single().let { it.segmentId to it.frames() })
    }

    @Test
    fun `with a judge a long utterance first sends a candidate cut, which is taken, times out or is held up to twice the length`() {
        // maxUtteranceMs 2000 is reached at 63 frames, about 2016 ms.
        fun talk(verdict: Boolean?) = Segmenter({ jobs += it }, preRollMs = 0, maxUtteranceMs = 2000, hintWaitMs = 300, holdHint = { _, _ -> verdict })
            .apply { jobs.clear(); n = 0; feed(63, true) }
        talk(false).feed(1, true)
        val cut = jobs[jobs.size - 2]
        assertTrue(cut.endOfSpeech && !cut.isFinal)
        assertEquals(listOf(63, 63), listOf(cut.frames(), finals.single().frames()))
        talk(null).apply { feed(9, true); assertTrue(finals.isEmpty()); feed(1, true) }
        assertEquals(63, finals.single().frames())
        talk(true).apply { feed(61, true); assertTrue(finals.isEmpty()); feed(1, true) }
        // Held, the utterance goes on to 125 frames, which is 4000 ms at 32 ms a frame, twice the
        // limit.
        assertEquals(125, finals.single().frames())
    }
}
