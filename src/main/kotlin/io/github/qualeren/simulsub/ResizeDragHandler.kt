/*
 * Resizes the card by dragging an edge or corner; the left and top flags choose which edges follow
 * the pointer. Width is held between the screen width times Prefs.MIN_WIDTH and the width of here,
 * and height between 30 and 40% of here's height. For left or top, the origin moves so the right
 * or bottom edge stays put. place then sets the final position, and save runs on release.
 */
package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import java.awt.Rectangle

/**
 * Edge/corner resize: TOP/LEFT edges also move the origin so the opposite edge
 * stays in place while the grabbed edge follows the pointer.
 */
internal class ResizeDragHandler(
    val fixedHState: MutableState<Float>,
    val cardHState: MutableIntState,
    val draggingState: MutableState<Boolean>,
    val left: Boolean,
    val here: Rectangle,
    val top: Boolean,
    val xState: MutableState<Float>,
    val cardWState: MutableState<Float>,
    val yState: MutableState<Float>,
    val screenState: MutableState<Rectangle>,
    val screensState: MutableState<List<Rectangle>>,
    val prefs: Prefs,
) : PointerInputEventHandler {
    /**
     * If no fixed height exists yet, onStart seeds it from the card height minus 20, at least 30:
     * 100 becomes 80. For top, y cannot go above here.y, so height is recomputed from bottom. With
     * bottom 50, here.y 0 and h 80, y becomes 0 and height 50.
     */
    override suspend fun PointerInputScope.invoke() = pressOrDrag(
        onClick = {},
        onStart = {
            // Without a fixed height yet, start from the measured card height.
            if (fixedHState.value <= 0f) fixedHState.value =
                (cardHState.intValue - 20).toFloat().coerceAtLeast(30f)
            draggingState.value = true
        },
        onDrag = { dx, dy ->
            val right = xState.value + cardWState.value
            val bottom = yState.value + fixedHState.value
            val w = (cardWState.value + if (left) -dx else dx)
                .coerceIn(screenState.value.width * Prefs.MIN_WIDTH, here.width.toFloat())
            val h = (fixedHState.value + if (top) -dy else dy)
                .coerceIn(30f, here.height * 0.4f)
            if (left) xState.value = right - w
            if (top) yState.value = (bottom - h).coerceAtLeast(here.y.toFloat())
            cardWState.value = w
            fixedHState.value = if (top) bottom - yState.value else h
            place(cardWState, fixedHState, cardHState, screensState, xState, yState,
                xState.value, yState.value
            ).let { (nx, ny) -> xState.value = nx; yState.value = ny }
        },
        onEnd = {
            draggingState.value = false
            save(prefs, xState, yState, cardWState, screenState, fixedHState)
        })
}
