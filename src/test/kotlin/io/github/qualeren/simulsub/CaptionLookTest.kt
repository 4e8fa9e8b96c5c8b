/*
 * Checks the caption style panel and the CaptionBoard trimming rules it feeds. The first test
 * moves the panel's four sliders through semantics actions, reads the rounded values back from the
 * global prefs, applies them to a board, then presses reset. The second test builds boards
 * directly to show how sentence and character limits treat drafts and characters outside the BMP.
 * Prefs are global, so the first test resets the style before composing.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class CaptionLookTest {
    /**
     * A caption made of chars copies of one CJK character; only the id, the final flag and the
     * length vary.
     */
    private fun cap(id: Long, chars: Int, final: Boolean = true) =
        Caption(id, 0, final, "", "字".repeat(chars), Timing(0, 0, 0, 0, 0, 0, 0))

    @Test
    fun `字幕 writes size and background, the kept sentences and characters a board trims to, and 恢复默认`() = runComposeUiTest {
        prefs.resetStyle()
        setContent { Column { CaptionLook() } }
        val sliders = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Slider order is size, background alpha, kept sentences, kept characters; 20.4 rounds to
        // 20, 0.333 to 0.33, and 35 lands on 40.
        for ((i, v) in listOf(20.4f, 0.333f, 1f, 35f).withIndex())
            sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
        assertEquals(20f, prefs.textSp)
        assertEquals(0.33f, prefs.bgAlpha)
        assertEquals(1, prefs.keepSentences)
        assertEquals(40, prefs.keepChars)
        // What CaptionService does with them on a board that holds captions.
        val board = CaptionBoard()
        // Three 30-character finals total 90, over 40, so the oldest go until one remains;
        // setLimits returns true because it trimmed.
        for (id in 1L..3L) board.accept(cap(id, 30))
        assertTrue(board.setLimits(prefs.keepSentences, prefs.keepChars))
        assertEquals(listOf(3L), board.snapshot().map { it.segmentId })
        onNodeWithText("恢复默认").performClick()
        assertEquals(listOf(13f, Prefs.DEFAULT_ALPHA), listOf(prefs.textSp, prefs.bgAlpha))
        assertEquals(listOf(2, 100), listOf(prefs.keepSentences, prefs.keepChars))
    }

    @Test
    fun `the board keeps at least the sentences and drops the oldest past the characters, drafts and surrogates aside`() {
        val b = CaptionBoard(1, 80)
        b.accept(cap(1, 40)); b.accept(cap(2, 40)); b.accept(cap(3, 200, final = false))
        // 80 characters is within the limit; the draft doesn't count.
        assertFalse(b.setLimits(1, 80))
        assertEquals(listOf(1L, 2L, 3L), b.snapshot().map { it.segmentId })
        // Id 3 is replaced by a 30-character final: 110 exceeds 80, so caption 1 goes and 70
        // remain.
        b.accept(cap(3, 30))
        assertEquals(listOf(2L, 3L), b.snapshot().map { it.segmentId })
        // Fewer than one sentence means one.
        assertTrue(b.setLimits(0, 0))
        assertEquals(listOf(3L), b.snapshot().map { it.segmentId })
        // A character outside the BMP is one character, not two.
        val e = CaptionBoard(1, 4)
        for (id in 1L..2L) e.accept(Caption(id, 0, true, "", "𠀀𠀀", Timing(0, 0, 0, 0, 0, 0, 0)))
        assertEquals(2, e.snapshot().size)
    }
}
