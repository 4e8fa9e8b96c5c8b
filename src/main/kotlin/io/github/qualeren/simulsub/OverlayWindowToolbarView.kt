package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import kotlin.math.roundToInt

/**
 * Content of the overlay's toolbar view: the Toolbar, reporting its size in dp and
 * bumping `poke` on pointer input.
 */
internal class OverlayWindowToolbarView(
    private val o: OverlayState,
    private val prefs: Prefs,
    private val onStop: () -> Unit,
    private val density: Float,
    private val locked: MutableState<Boolean>,
    private val toolbar: MutableState<Boolean>,
    private val barW: MutableIntState,
    private val barH: MutableIntState,
    private val poke: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Size is stored in dp and rounded: a 301 px wide bar at density 2.0 gives 150.5, stored
        // as 151.
        Toolbar(
            o, prefs,
            onLock = remember { { locked.value = true; toolbar.value = false } },  // auto-hide after locking
            onStop = onStop,
            modifier = Modifier.wrapContentSize()
                .onSizeChanged { s ->
                    barW.intValue = (s.width / density).roundToInt()
                    barH.intValue = (s.height / density).roundToInt()
                }
                // Any pointer activity on the toolbar bumps poke.
                .pointerInput(Unit, remember { ToolbarPokeHandler(poke) }),
        )
    }
}
