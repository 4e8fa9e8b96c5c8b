package io.github.qualeren.simulsub

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

val PALETTES = listOf(
    Palette("ink", "墨色", 0xFFFFFFFF, 0xCCDCDCE4, 0xFFB9B9C1, 0xFFA5B4FC, 0xFF1A1A1E),
    Palette("white", "经典白", 0xFFFFFFFF, 0xCCDCD8F0, 0xFFB9B5C9, 0xFFB4ACFA, 0xFF100E1A),
    Palette("yellow", "影院黄", 0xFFFFE066, 0xCCFFF3C4, 0xFFCFC48F, 0xFFFFC94D, 0xFF000000),
    Palette("mint", "薄荷绿", 0xFFA7F3D0, 0xCCD1FAE5, 0xFF8CBBA6, 0xFF6EE7B7, 0xFF0B1F1A),
    Palette("sky", "天空蓝", 0xFFBAE6FD, 0xCCE0F2FE, 0xFF93B4C9, 0xFF7DD3FC, 0xFF0B1726),
    Palette("sakura", "樱花粉", 0xFFFBCFE8, 0xCCFCE7F3, 0xFFC9A3B8, 0xFFF9A8D4, 0xFF24101C),
    Palette("paper", "白底黑字", 0xFF16151C, 0xCC3D3B48, 0xFF6E6C7A, 0xFF5B4BD6, 0xFFFFFFFF, false),
)

/**
 * Null or unknown ids fall back to the first palette, so PALETTES must stay non-empty.
 */
fun palette(id: String?): Palette = PALETTES.firstOrNull { it.id == id } ?: PALETTES[0]

const val MIN_SP = 5f
const val MAX_SP = 36f
private const val SP_SCALE = 1.6f

// Reports a tap as onClick, or a movement beyond a small threshold as onStart / onDrag / onEnd.
private suspend fun PointerInputScope.pressOrDrag(
    onClick: () -> Unit, onStart: () -> Unit, onDrag: (dx: Float, dy: Float) -> Unit, onEnd: () -> Unit,
) {
    awaitPointerEventScope {
        while (true) {
            val downEvent = awaitPointerEvent()
            if (downEvent.type != PointerEventType.Press || downEvent.changes.any { it.isConsumed }) continue
            val (startX, startY) = pressOrDragPointer()
            var lastX = startX; var lastY = startY
            var totalMove = 0f; var isDragging = false
            while (true) {
                val event = awaitPointerEvent()
                // Another handler consumed the gesture: close an open drag, but never report a
                // click.
                if (event.changes.any { it.isConsumed }) { if (isDragging) onEnd(); break }
                event.changes.forEach { it.consume() }
                if (event.type == PointerEventType.Release) { if (isDragging) onEnd() else onClick(); break }
                val (x, y) = pressOrDragPointer()
                val dx = x - lastX; val dy = y - lastY
                totalMove += abs(dx) + abs(dy)
                // Small jitter that stays below the 4 threshold still ends as a click rather than
                // a drag.
                if (!isDragging && totalMove > 4f) { isDragging = true; onStart() }
                // lastX and lastY move only once dragging starts, so the first onDrag delta spans
                // all movement since the press and none is lost.
                if (isDragging) { onDrag(dx, dy); lastX = x; lastY = y }
            }
        }
    }
}
