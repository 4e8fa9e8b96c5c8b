package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.awt.Rectangle
import kotlin.math.roundToInt

// Screen containing the point, or the first screen when none does.
private fun screenAt(screens: MutableState<List<Rectangle>>, px: Float, py: Float) =
    screens.value.firstOrNull { it.contains(px.roundToInt(), py.roundToInt()) } ?: screens.value.first()

// Card width as a fraction of the current screen's width, limited to 20%..100%.
private fun widthOf(screen: MutableState<Rectangle>, frac: Float) = screen.value.width * frac.coerceIn(0.2f, 1f)

// True when a card of size w x h at (nx, ny) overlaps at least one screen.
private fun onSome(screens: MutableState<List<Rectangle>>, nx: Float, ny: Float, w: Float, h: Float) =
    screens.value.any { it.intersects(Rectangle(nx.roundToInt(), ny.roundToInt(), w.roundToInt(), h.roundToInt())) }

// Clamps a proposed position: inside the bounds of all screens while the card still overlaps one of them,
// otherwise inside the screen under the current position.
fun place(
    cardW: MutableState<Float>,
    fixedH: MutableState<Float>,
    cardH: MutableIntState,
    screens: MutableState<List<Rectangle>>,
    x: MutableState<Float>,
    y: MutableState<Float>,
    nx: Float,
    ny: Float,
): Pair<Float, Float> {
    val w = cardW.value
    val h = if (fixedH.value > 0) fixedH.value               // fixed height
             else if (cardH.intValue > 0) cardH.intValue.toFloat()  // measured height
             else 40f                                   // fallback
    // The bounds of all screens can include gaps between screens, so the wider clamp applies only
    // while the proposed card still touches a screen.
    return if (onSome(screens, nx, ny, w, h)) {
        val minX = screens.value.minOf { it.x }.toFloat()
        val maxX = screens.value.maxOf { it.x + it.width }
        val minY = screens.value.minOf { it.y }.toFloat()
        val maxY = screens.value.maxOf { it.y + it.height }
        // coerceAtLeast keeps each range non-empty when the card is larger than the span, so
        // coerceIn cannot throw and pins the card to the left or top edge. Example: span 0..1920
        // with w = 2000 gives a range of 0..0.
        nx.coerceIn(minX, (maxX - w).coerceAtLeast(minX)) to ny.coerceIn(minY, (maxY - h).coerceAtLeast(minY))
    } else {
        // screens must be non-empty; minOf and first() throw on an empty list.
        val s = screenAt(screens, x.value, y.value)
        nx.coerceIn(s.x.toFloat(), (s.x + s.width - w).coerceAtLeast(s.x.toFloat())) to
            ny.coerceIn(s.y.toFloat(), (s.y + s.height - h).coerceAtLeast(s.y.toFloat()))
    }
}

// Persists the position and the size as fractions of the current screen.
fun save(
    prefs: Prefs,
    x: MutableState<Float>,
    y: MutableState<Float>,
    cardW: MutableState<Float>,
    screen: MutableState<Rectangle>,
    fixedH: MutableState<Float>,
) {
    prefs.setOverlay(
        x.value.roundToInt(),
        y.value.roundToInt(),
        (cardW.value / screen.value.width).coerceIn(0.2f, 1f),
        if (fixedH.value > 0f) (fixedH.value / screen.value.height).coerceIn(0.05f, 0.4f) else 0f,
    )
}
