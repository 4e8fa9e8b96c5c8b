/*
 * Drives MoveDragHandler and ResizeDragHandler through a 100 dp test box. The test pointer
 * supplies the press, move and release events, while java.awt.Robot moves the real screen pointer
 * that the handlers read. The state fields are shared with the handlers and carry over between
 * drag calls in one test, so each drag starts from where the previous one left the card. A Robot
 * cannot be created in a headless environment, so these tests need a display.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import java.awt.Rectangle
import java.awt.Robot
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The card's gestures read the real pointer (MouseInfo), so the test moves it with a Robot. */
@OptIn(ExperimentalTestApi::class)
class OverlayDragTest {
    private val screen = mutableStateOf(Rectangle(0, 0, 1000, 800))
    private val screens = mutableStateOf(listOf(screen.value))
    private val x = mutableStateOf(100f)
    private val y = mutableStateOf(100f)
    private val cardW = mutableStateOf(400f)
    private val fixedH = mutableStateOf(0f)
    private val cardH = mutableIntStateOf(60)
    private val locked = mutableStateOf(false)
    private val toolbar = mutableStateOf(false)
    private val dragging = mutableStateOf(false)
    private val robot = Robot()

    /**
     * Every drag starts with the real pointer at (300, 300), so a target such as (350, 330) is a
     * move of +50, +30; with no targets, the drag is a press and release in place, which is a tap.
     */
    private fun drag(handler: PointerInputEventHandler, vararg to: Pair<Int, Int>) = runComposeUiTest {
        setContent { Box(Modifier.size(100.dp).testTag("card").pointerInput(Unit, handler)) }
        robot.mouseMove(300, 300)
        val node = onNodeWithTag("card")
        node.performMouseInput { moveTo(center); press() }
        for ((px, py) in to) {
            robot.mouseMove(px, py)
            // The 1 px nudge only makes the test pointer deliver an event; the handler takes its
            // position from the real pointer that was moved just before.
            node.performMouseInput { moveBy(Offset(1f, 1f)) }
        }
        node.performMouseInput { release() }
        waitForIdle()
    }

    @Test
    fun `dragging the card moves it, clamped to the screens, and saves where it was left, and a tap shows the toolbar`() {
        val move = MoveDragHandler(locked, mutableStateOf(false), toolbar, dragging, x, y, cardW, fixedH, cardH, screens, prefs, screen)
        drag(move, 350 to 330)
        // The card started at (100, 100), so a move of +50, +30 lands it at (150, 130).
        assertEquals(150f to 130f, x.value to y.value)
        // Far past the right edge: the card stops with its right side on the screen's edge.
        drag(move, 1200 to 330)
        // 150 + 900 would overshoot the screen; the screen width of 1000 less the card width of
        // 400 gives 600.
        assertEquals(600f, x.value)
        // y moves by +30 again, from 130 to 160, and the saved position is where the card was
        // released.
        assertEquals(600 to 160, prefs.overlayX to prefs.overlayY)
        // 400 of the 1000-pixel screen width.
        assertEquals(0.4f, prefs.widthFrac)
        drag(move)
        assertTrue(toolbar.value)
    }

    @Test
    fun `dragging the bottom-right corner resizes the card and saves its size as fractions`() {
        val resize = ResizeDragHandler(fixedH, cardH, dragging, false, screen.value, false, x, cardW, y, screen, screens, prefs)
        drag(resize, 400 to 340)
        // A drag of +100, +40 widens the 400 card to 500, which is 0.5 of the screen width.
        assertEquals(500f, cardW.value)
        // The height starts from the measured card (60 − 20) and grows with the drag.
        assertEquals(80f, fixedH.value)
        assertEquals(0.5f, prefs.widthFrac)
        // 80 of the 800-pixel screen height is 0.1.
        assertEquals(0.1f, prefs.heightFrac)
    }
}
