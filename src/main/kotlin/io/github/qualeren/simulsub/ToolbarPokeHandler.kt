package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Bumps the poke counter on every pointer event in the toolbar. */
internal class ToolbarPokeHandler(private val poke: MutableIntState) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer input coroutine is cancelled; moves, presses and releases all
            // count.
            while (true) {
                awaitPointerEvent()
                poke.intValue++
            }
        }
    }
}
