package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import java.awt.Rectangle

/**
 * Card "grip" gestures: a press toggles the unlock state in locked mode and
 * shows/hides the toolbar otherwise; a drag moves the card (unlocked only), and
 * the position is saved on release unless the card is locked.
 */
internal class MoveDragHandler(
    private val lockedState: MutableState<Boolean>,
    private val unlockState: MutableState<Boolean>,
    private val toolbarState: MutableState<Boolean>,
    private val draggingState: MutableState<Boolean>,
    private val xState: MutableState<Float>,
    private val yState: MutableState<Float>,
    private val cardWState: MutableState<Float>,
    private val fixedHState: MutableState<Float>,
    private val cardHState: MutableIntState,
    private val screensState: MutableState<List<Rectangle>>,
    private val prefs: Prefs,
    private val screenState: MutableState<Rectangle>,
) : PointerInputEventHandler {
    /**
     * While locked, a press only toggles unlock and never the toolbar. A drag still sets
     * draggingState while locked, but it neither moves the card nor saves on release.
     */
    override suspend fun PointerInputScope.invoke() = pressOrDrag(
        onClick = {
            if (lockedState.value) unlockState.value = !unlockState.value
            else toolbarState.value = !toolbarState.value
        },
        onStart = {
            draggingState.value = true
        },
        onDrag = { dx, dy ->
            if (!lockedState.value) {
                // Each delta is added to the stored position, so the result of place becomes the
                // base for the next drag event.
                place(cardWState, fixedHState, cardHState, screensState, xState, yState,
                    xState.value + dx, yState.value + dy
                ).let { (nx, ny) -> xState.value = nx; yState.value = ny }
            }
        },
        onEnd = {
            draggingState.value = false
            if (!lockedState.value) save(prefs, xState, yState, cardWState, screenState, fixedHState)
        })
}
