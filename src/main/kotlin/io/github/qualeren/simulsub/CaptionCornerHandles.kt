/*
 * Draws four draggable corner handles inside the caller's BoxScope, so it must be invoked from
 * within the caption card's Box. Each handle gets a ResizeDragHandler built from the same shared
 * position, size, drag-flag, screen and prefs state, plus flags for which horizontal and vertical
 * edge its corner sits on.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Cursor
import java.awt.Rectangle

/**
 * The four corner resize handles of the caption card. Each handle shows a
 * rotated arrow, a diagonal resize cursor, and routes its drags to a
 * remembered pointer handler.
 */
internal class CaptionCornerHandles(
    private val here: Rectangle,
    private val prefs: Prefs,
    private val fixedH: MutableState<Float>,
    private val cardH: MutableIntState,
    private val dragging: MutableState<Boolean>,
    private val x: MutableState<Float>,
    private val cardW: MutableState<Float>,
    private val y: MutableState<Float>,
    private val screen: MutableState<Rectangle>,
    private val screens: MutableState<List<Rectangle>>,
) {
    @Composable
    operator fun BoxScope.invoke(color: Color) {
        // Each triple holds the alignment, whether the corner is on the left edge and whether it
        // is on the top edge, listed clockwise from top-left.
        for ((al, left, top) in listOf(
            Triple(Alignment.TopStart, true, true),
            Triple(Alignment.TopEnd, false, true),
            Triple(Alignment.BottomEnd, false, false),
            Triple(Alignment.BottomStart, true, false),
        )) {
            // The "›" glyph points right at 0° and rotate turns it clockwise, so top-left gets
            // 225° (pointing up-left) and bottom-right gets 45° (pointing down-right).
            val rot = when {
                top && left -> 225f; top -> 315f; left -> 135f; else -> 45f
            }
            // Only the corner flags, bounds and prefs are keys, so a handler keeps the state
            // holders it was first built with.
            val handler: PointerInputEventHandler = remember(left, here, top, prefs) {
                ResizeDragHandler(
                    fixedH, cardH, dragging, left, here, top, x, cardW, y, screen, screens, prefs
                )
            }
            // A 24 dp square pinned to its corner forms the hit and hover area.
            Box(
                // top == left ⇒ top-left or bottom-right ⇒ NW-SE resize cursor, else NE-SW.
                Modifier.align(al).size(24.dp).pointerHoverIcon(
                    PointerIcon(
                        Cursor.getPredefinedCursor(if (top == left) Cursor.NW_RESIZE_CURSOR else Cursor.NE_RESIZE_CURSOR)
                    )
                ).pointerInput(Unit, handler),
                contentAlignment = Alignment.Center
            ) {
                // The arrow uses the passed color at half alpha so the handle stays subdued.
                Text(
                    "›", Modifier.rotate(rot),
                    color.copy(alpha = 0.5f),
                    fontSize = 16.sp
                )
            }
        }
    }
}
