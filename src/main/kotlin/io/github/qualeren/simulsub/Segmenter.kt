/*
 * Groups fixed-size audio frames into utterance segments by their speech probability and sends
 * AsrJob snapshots through emit: throttled drafts while speaking, candidate cut points when
 * waiting is enabled, and one final job per segment. Each accept call appends a frame, updates the
 * trailing-silence count and resolves pending candidates, then chooses between a pause
 * finalization, a forced cut and a draft. Candidate slots are cleared by finalize, which also lets
 * leftover frames seed the next segment.
 */
package io.github.qualeren.simulsub

/**
 * 话段切分：按 VAD 概率把音频帧切成话段（句批），说话中按节流发草稿 [AsrJob]，
 * 静音足够长或话段过长时发终版；切点之后剩余的帧接入下一个话段，不丢帧。
 * 设置 [hintWaitMs] 后，停顿处先发一个候选尾，由 [holdHint] 决定是否在此定稿。
 */
class Segmenter(
    private val emit: (AsrJob) -> Unit,
    private val sampleRate: Int = 16000,
    /** 每帧样本数 */
    val frameSize: Int = 512,
    private val threshold: Float = 0.5f,
    private val endSilenceMs: Int = 400,           // 静音达到此时长视为停顿
    private val draftEveryMs: Int = 700,           // 草稿节流间隔
    private val minDraftMs: Int = 600,
    private val maxUtteranceMs: Int = 7000,        // 话段超过此时长就强制切段
    private val preRollMs: Int = 200,              // 起句前保留的帧时长
    private val minFinalMs: Int = 0,               // 有效语音不足此时长时不在停顿处定稿
    private val maxHoldSilenceMs: Int = 1500,      // 连续静音达到此时长就不再等待，直接定稿
    private val hintWaitMs: Int = 0,               // 等待 holdHint 判断的时长；0=不等待
    private val holdHint: (Long, Int) -> Boolean? = { _, _ -> null },  // 对某次修订的判断：true=不在此断句，false=在此定稿，null=未定
    private val judged: ((Long) -> Boolean?)? = null, // 话段开始时询问是否启用等待；false 时不等待
    private val plainMaxUtteranceMs: Int = maxUtteranceMs, // 启用了等待机制但本段不等待时的最长话段
) {
    private class Frame(val pcm: FloatArray, val speech: Boolean, val endAt: Long, val estimated: Boolean)

    // Integer division: 512 samples at 16000 Hz gives 32 ms, and every duration below is counted
    // in these whole frames.
    private val frameMs = frameSize * 1000 / sampleRate
    private val preRollFrames = preRollMs / frameMs
    private val preRoll = ArrayDeque<Frame>()
    private val frames = ArrayList<Frame>()
    private var inSpeech = false
    private var silentFrames = 0
    private var framesSinceDraft = 0
    private var segmentId = 0L
    private var revision = 0

    // 停顿处发出的候选尾
    private var tailRevision = -1
    private var tailCut = 0
    private var tailAtFrames = 0
    // 候选尾之后又开口：等待对该候选的判断
    private var resumedRevision = -1
    private var resumedCut = 0
    private var resumedAtFrames = 0
    // 话段过长时发出的候选切点
    private var cutRevision = -1
    private var cutIndex = 0
    private var cutAtFrames = 0
    private var cutClosed = false
    // 判断为不断句的候选，之后仍可能改判为在此定稿
    private var heldRevision = -1
    private var heldCut = 0
    private var waitMs = hintWaitMs
    private var maxMs = maxUtteranceMs
    private var hardMaxMs = if (hintWaitMs > 0) 2 * maxUtteranceMs else maxUtteranceMs

    /** 话段开始时确定本段的等待时长与长度上限。 */
    private fun beginUtterance() {
        // Only an explicit false from judged disables waiting; a null result or a missing callback
        // keeps hintWaitMs.
        val hint = judged?.invoke(segmentId)
        val on = hintWaitMs > 0 && hint != false
        waitMs = if (on) hintWaitMs else 0
        // For example, with hintWaitMs 300 and judged returning false, waitMs is 0, maxMs is
        // plainMaxUtteranceMs and hardMaxMs equals it.
        maxMs = if (!on && hintWaitMs > 0) plainMaxUtteranceMs else maxUtteranceMs
        hardMaxMs = if (waitMs > 0) 2 * maxMs else maxMs
    }

    /** @param speechProb 该帧的语音概率（0-1） */
    fun accept(pcm: FloatArray, speechProb: Float, now: Long, estimated: Boolean = false) {
        val f = Frame(pcm, speechProb >= threshold, now, estimated)
        if (!inSpeech) {
            if (!f.speech) {                       // 起句前只保留最近的几帧
                preRoll.addLast(f)
                if (preRoll.size > preRollFrames) preRoll.removeFirst()
                return
            }
            inSpeech = true
            segmentId++                            // 每次起句开新句批
            beginUtterance()
            revision = 0
            frames += preRoll
            preRoll.clear()
            silentFrames = 0
            framesSinceDraft = 0
        }
        frames += f
        framesSinceDraft++
        silentFrames = if (f.speech) 0 else silentFrames + 1
        // 候选尾之后又开口：转为等待对该候选的判断
        if (f.speech && tailRevision >= 0) {
            resumedRevision = tailRevision
            resumedCut = tailCut
            resumedAtFrames = tailAtFrames
            tailRevision = -1
        }
        // 等待超过 2 倍等待时长仍无判断时按不断句处理
        if (resumedRevision >= 0) {
            // Once more than 2 × waitMs of frames have arrived since the tail, a missing verdict
            // is treated as true without calling holdHint.
            val hint = if ((frames.size - resumedAtFrames) * frameMs > 2 * waitMs) true else holdHint(segmentId, resumedRevision)
            if (hint == false) {                   // 判断为在候选处断句
                finalize(resumedCut, true)
                return
            } else if (hint == true) {
                // 在等待期内得到的判断才保留该候选，以便之后改判
                if ((frames.size - resumedAtFrames) * frameMs <= 2 * waitMs) {
                    // Only a verdict reached inside the window is kept for a possible later
                    // reversal; a timed-out true just drops the candidate.
                    heldRevision = resumedRevision
                    heldCut = resumedCut
                }
                resumedRevision = -1
            }
        }
        // 保留的候选被改判为断句
        if (heldRevision >= 0 && resumedRevision < 0 && tailRevision < 0
            && holdHint(segmentId, heldRevision) == false) {
            // While nothing newer is pending, each frame asks holdHint about the held revision
            // again and cuts at the old point if the answer turns false.
            finalize(heldCut, true)
            return
        }
        val durMs = frames.size * frameMs
        val silMs = silentFrames * frameMs
        // Keeps up to 100 ms after the last speech: with 50 frames, 13 of them trailing silent and
        // frameMs 32, speechEnd is 50 − 13 + 3 = 40.
        val speechEnd = (frames.size - silentFrames + 100 / frameMs).coerceIn(1, frames.size)
        val inPause = silMs >= endSilenceMs
        // Past hardMaxMs a pause always finalizes; otherwise holding decides, and it returns true
        // while no tail exists yet, which sends control to the branch that emits the tail.
        if (inPause && (durMs >= hardMaxMs || !holding(silMs))) {
            finalize(speechEnd, false)
        } else if (inPause) {
            // 停顿中：发一次候选尾，等待判断
            if (waitMs > 0 && tailRevision < 0 && speechMs() >= minFinalMs) {
                // 候选尾取代尚未判断的候选切点
                if (cutRevision >= 0) { cutRevision = -1; cutClosed = true }
                heldRevision = -1
                resumedRevision = -1
                revision++
                tailRevision = revision
                tailCut = speechEnd
                tailAtFrames = frames.size
                emit(AsrJob(segmentId, tailRevision, false, concat(speechEnd), frames[speechEnd - 1].endAt, frames[speechEnd - 1].estimated, true))
            }
        } else if (durMs >= maxMs && forcedCutStep(durMs)) {
        } else {
            // 按节流发草稿
            if (framesSinceDraft * frameMs >= draftEveryMs && durMs >= minDraftMs && f.speech) {
                // A draft needs draftEveryMs since the last draft, at least minDraftMs of segment
                // and a speech frame; it carries the whole segment so far.
                framesSinceDraft = 0
                revision++
                emit(AsrJob(segmentId, revision, false, concat(frames.size), now, estimated))
            }
        }
    }

    private fun speechMs() = frames.count { it.speech } * frameMs

    /** 停顿中是否继续等待而不定稿。连续静音达到 [maxHoldSilenceMs] 时总是返回 false。 */
    private fun holding(silMs: Int): Boolean {
        // Order matters: the silence cap overrides everything, and too little speech keeps waiting
        // even when waitMs is 0.
        if (silMs >= maxHoldSilenceMs) return false
        if (speechMs() < minFinalMs) return true
        if (waitMs <= 0) return false
        if (tailRevision < 0) return true
        // A null verdict keeps holding only until waitMs of frames have passed since the tail was
        // emitted.
        return holdHint(segmentId, tailRevision) ?: ((frames.size - tailAtFrames) * frameMs < waitMs)
    }

    /**
     * 话段过长时的切段处理：不等待或已达硬上限时直接在切点定稿；
     * 否则先发候选切点，再按判断定稿或继续。返回 true 表示本帧已处理。
     */
    private fun forcedCutStep(durMs: Int): Boolean {
        // Without waiting, or once hardMaxMs is reached, the segment is cut at once and the
        // leftover frames continue as a new segment.
        if (waitMs <= 0 || durMs >= hardMaxMs) { finalize(forcedCut(), true); return true }
        if (cutClosed) return false
        if (cutRevision < 0) {
            cutIndex = forcedCut()
            resumedRevision = -1
            heldRevision = -1
            revision++
            cutRevision = revision
            cutAtFrames = frames.size
            emit(AsrJob(segmentId, cutRevision, false, concat(cutIndex), frames[cutIndex - 1].endAt, frames[cutIndex - 1].estimated, true))
            return true
        }
        when (holdHint(segmentId, cutRevision)) {
            true -> { cutClosed = true; heldRevision = cutRevision; heldCut = cutIndex; cutRevision = -1 }
            false -> { finalize(cutIndex, true); return true }
            else -> if ((frames.size - cutAtFrames) * frameMs >= waitMs) {
                finalize(cutIndex, true)             // 等待超时，在候选切点定稿
                return true
            }
        }
        return false
    }

    /** 从 1/3 处起找最长的静音段，取其中部作为切点；没有足够长的静音就整段切。 */
    private fun forcedCut(): Int {
        var bestStart = -1
        var bestLen = 0
        var i = frames.size / 3
        while (i < frames.size) {
            if (frames[i].speech) { i++; continue }
            val s = i
            while (i < frames.size && !frames[i].speech) i++
            if (i - s >= bestLen) { bestLen = i - s; bestStart = s }
        }
        // Ties go to the later run. Example: 90 frames with the longest silence at frames 60–65
        // (length 6) give cut 60 + 3 + 1 = 64; single-frame gaps are ignored and all frames are
        // cut.
        return if (bestLen >= 2) bestStart + bestLen / 2 + 1 else frames.size
    }

    /** 把当前话段作为终版发出。 */
    fun flush() {
        if (inSpeech && frames.isNotEmpty()) finalize(frames.size, false)
    }

    /** 在第 [count] 帧处定稿；[continueSpeech] 时剩余帧开始新话段。 */
    private fun finalize(count: Int, continueSpeech: Boolean) {
        // count is a frame count, so frames[count − 1] is the last frame of the final audio, and
        // count must be at least 1.
        emit(AsrJob(segmentId, ++revision, true, concat(count), frames[count - 1].endAt, frames[count - 1].estimated))
        tailRevision = -1
        resumedRevision = -1
        cutRevision = -1
        cutClosed = false
        heldRevision = -1
        val tail = frames.subList(count, frames.size).toList()
        frames.clear()
        // Leftover frames open the next segment at once and inSpeech stays true, so no audio after
        // the cut is dropped.
        if (continueSpeech && tail.isNotEmpty()) {
            segmentId++
            beginUtterance()
            revision = 0
            frames += tail
            framesSinceDraft = 0
            silentFrames = 0
        } else {
            inSpeech = false
            preRoll.clear()
        }
    }

    private fun concat(count: Int): FloatArray {
        val out = FloatArray(count * frameSize)
        for (i in 0 until count) frames[i].pcm.copyInto(out, i * frameSize, 0, frameSize)
        return out
    }

}
