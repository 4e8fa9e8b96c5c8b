/*
 * Keeps a rolling set of final captions plus one in-progress draft: accept feeds events in,
 * snapshot reads finals then the draft, and setLimits changes the retention bounds. lastFinal
 * holds the newest final segment id, so anything at or below it is ignored. After a new final or a
 * limit change, trim drops old finals. Every public method synchronizes on the board.
 */
package io.github.qualeren.simulsub

/** 字幕板：保留最近的 final 字幕和当前草稿。
 *  至少保留 minFinals 句；超过时若译文总字数大于 maxChars，则从最早的一句开始丢弃。 */
internal class CaptionBoard(
    private var minFinals: Int = DEFAULT_SENTENCES,
    private var maxChars: Int = DEFAULT_CHARS
) {
    companion object {
        const val DEFAULT_SENTENCES = 2
        const val DEFAULT_CHARS = 100   // 默认字数上限
    }

    private val finals = ArrayDeque<Caption>()   // 最近的 final 字幕
    private var draft: Caption? = null
    private var lastFinal = Long.MIN_VALUE

    /** 应用一条字幕事件；过期/重复的事件被丢弃。返回板是否发生变化。 */
    @Synchronized
    fun accept(c: Caption): Boolean {
        if (c.segmentId <= lastFinal) return false
        val d = draft
        if (c.isFinal) {
            if (d != null && d.segmentId <= c.segmentId) draft = null
            // lastFinal moves forward even when the translation is empty, so later events for this
            // segment are still rejected; the result is true only if a draft was cleared.
            lastFinal = c.segmentId
            // 译文为空：只推进 lastFinal，不入板
            if (c.zh.isEmpty()) return d != null && draft == null
            finals.addLast(c)
            trim()
            return true
        } else {
            // A draft replaces the current one only for a later segment or a higher revision of
            // the same segment; segment 5 rev 2 over segment 5 rev 3 is refused.
            if (d != null && (c.segmentId < d.segmentId ||
                    (c.segmentId == d.segmentId && c.revision <= d.revision))) return false
            draft = c
            return true
        }
    }

    /** 快照：板上的 final 字幕加上草稿（若有）。 */
    @Synchronized
    fun snapshot(): List<Caption> = finals.toList() + listOfNotNull(draft)

    /** 调整上限（句数至少 1，字数至少 0）。返回是否因此删除了旧句。 */
    @Synchronized
    fun setLimits(sentences: Int, chars: Int): Boolean {
        minFinals = sentences.coerceAtLeast(1); maxChars = chars.coerceAtLeast(0)
        return trim()
    }

    private fun trim(): Boolean {
        var trimmed = false
        // 至少保留 minFinals 句；草稿不计入字数
        while (finals.size > minFinals) {
            // Counts code points, not UTF-16 units; with limits 2 and 100, finals of 40, 50 and 30
            // sum to 120, so the 40 goes and the loop stops at two.
            val chars = finals.sumOf { it.zh.codePointCount(0, it.zh.length) }
            if (chars <= maxChars) break
            finals.removeFirst(); trimmed = true
        }
        return trimmed
    }
}
