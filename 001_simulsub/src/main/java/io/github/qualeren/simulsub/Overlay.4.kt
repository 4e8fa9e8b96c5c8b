package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

// ---------- overlay ----------

private const val BLANK_H = 40 // min overlay card height

@Composable
fun OverlayWindow(o: OverlayState, prefs: Prefs, onStop: () -> Unit) {
    fun primary(): Rectangle =
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
    fun displays(): List<Rectangle> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }

    val screen = remember { mutableStateOf(primary()) }
    val screens = remember { mutableStateOf(displays()) }

    fun widthOf(frac: Float): Float = screen.value.width * frac

    /** Which display contains point (px, py); falls back to [screens].first(). */
    fun screenAt(px: Float, py: Float): Rectangle =
        screens.value.firstOrNull { it.contains(px.toDouble(), py.toDouble()) }
            ?: screens.value.firstOrNull { it.x < px + 1 && px < it.x + it.width && it.y < py + 1 && py < it.y + it.height }
            ?: screens.value.first()

    /** Does some display — or the gap between adjacent displays (a span one display covers horizontally) —
     *  contain both top corners of the card? */
    fun onSome(x: Float, y: Float, w: Float, h: Float): Boolean =
        screens.value.any { it.contains(x.toDouble(), y.toDouble()) && it.contains((x + w - 1).toDouble(), y.toDouble()) }
            || screens.value.any { s ->
                screens.value.any { t -> s !== t && t.y < y + 1 && y < t.y + t.height
                    && ((s.y < y + 1 && y < s.y + s.height && s.x + s.width == t.x && x + w > t.x)
                        || (s.y < y + 1 && y < s.y + s.height && t.x + t.width == s.x && x < s.x)) }   // gap is spanned horizontally
            }

    val cardW = remember { mutableStateOf(widthOf(prefs.widthFrac)) }
    val fixedH = remember { mutableStateOf(screen.value.height * prefs.heightFrac) }
    // Top-center at ~2/3 height — the default landing spot.
    val x = remember { mutableStateOf(screen.value.x + (screen.value.width - cardW.value) / 2) }
    val y = remember { mutableStateOf(screen.value.y + screen.value.height * 2.0f / 3) }
    // Restore the saved spot, if it still lands on some display.
    remember {
        // Both saved coordinates must exist. The card is not measured yet, so the check uses
        // BLANK_H. If the check fails, the default spot stays.
        prefs.overlayX?.let { sx -> prefs.overlayY?.let { sy ->
            if (onSome(sx.toFloat(), sy.toFloat(), cardW.value, BLANK_H.toFloat())) {
                x.value = sx.toFloat(); y.value = sy.toFloat()
            }
        } }
    }
    val toolbar = remember { mutableStateOf(false) }
    val locked = remember { mutableStateOf(false) }
    val unlock = remember { mutableStateOf(false) }
    // Bumping this counter restarts the 4 s auto-hide delay without toggling the bar.
    val poke = remember { mutableIntStateOf(0) }
    val cardH = remember { mutableIntStateOf(0) }   // measured card height, in dp
    // Set by toolbarView once the bar is measured; while 0, showBar stays false.
    val barW = remember { mutableIntStateOf(0) }
    val barH = remember { mutableIntStateOf(0) }
    val dragging = remember { mutableStateOf(false) }

    // Control bar auto-hides after a few seconds of no interaction — unless a drag is in progress.
    LaunchedEffect(toolbar.value, poke.value, dragging.value) { if (toolbar.value && !dragging.value) { delay(4000); toolbar.value = false } }
    LaunchedEffect(unlock.value) { if (unlock.value) { delay(3000); unlock.value = false } }   // unlock prompt hides again on its own
    // Re-derives the size when prefs change from elsewhere, such as after a resize drag ends.
    LaunchedEffect(prefs.widthFrac) { cardW.value = widthOf(prefs.widthFrac) }
    LaunchedEffect(prefs.heightFrac) { fixedH.value = screen.value.height * prefs.heightFrac }
    // Displays can come and go; check every 2 s and move the card back to the first display if it is on none.
    LaunchedEffect(Unit) {
        while (true) {
            delay(2000)
            val now = displays()
            // Rectangle lists compare by value, so only an actual change in the display layout
            // gets past this check.
            if (now == screens.value) continue
            screens.value = now
            screen.value = primary()
            // onSome looks only at the card's top corners.
            if (!onSome(x.value, y.value, cardW.value, maxOf(cardH.value, BLANK_H).toFloat()))
                screens.value.first().let { s ->
                    x.value = s.x + (s.width - cardW.value).coerceAtLeast(0f) / 2
                    y.value = s.y + s.height * 2f / 3
                }
        }
    }
    // When the card grows past the bottom of the display its top-center is on, move it up. Not while dragging.
    LaunchedEffect(cardH.value, fixedH.value, screens.value) {
        // Until the card is measured, cardH is 0 and nothing moves.
        if (!dragging.value && cardH.value > 0) {
            val s = screenAt(x.value + cardW.value / 2, y.value)
            // Fixed height when set, else the measured one.
            val h = if (fixedH.value > 0f) fixedH.value else cardH.value.toFloat()
            // Moves the card up, but never above the display's top. With s.y 0, height 1080, y 900
            // and h 300, y becomes 780.
            if (y.value + h > s.y + s.height) y.value = max(s.y.toFloat(), (s.y + s.height - h).toFloat())
        }
    }

    val gap = 6
    val showBar = toolbar.value && barH.value > 0
    // Window width = max(card, bar); the card is centered within the window. The bar goes above the card
    // when below it would extend past THIS display's bottom.
    val winW = max(cardW.value, if (toolbar.value) barW.value.toFloat() else 0f)
    val here = screenAt(x.value, y.value)
    // Uses the measured card height, even when a fixed height is set.
    val barAbove = showBar && y.value + cardH.value + gap + barH.value > here.y + here.height

    // Start at the real size and spot; the effect below keeps both in step with the card and bar.
    val ws = rememberWindowState(
        position = WindowPosition(x.value.dp, y.value.dp),
        size = DpSize(cardW.value.dp, 200.dp)
    )
    LaunchedEffect(x.value, y.value, winW, cardW.value, showBar, barAbove, cardH.value, barH.value) {
        // Keeps the card at x inside a wider window: with cardW 600 and barW 800 the window is 800
        // wide and starts at x - 100. With the bar above, the window starts gap + barH higher, so
        // the card's top stays at y.
        ws.position = WindowPosition((x.value - (winW - cardW.value) / 2).dp, (if (barAbove) y.value - gap - barH.value else y.value).dp)
        // Reserves at least 140 for the bar whenever the toolbar is on, even before barH is
        // measured, so the bar has room to lay out. For example, cardH 30 with barH 0 gives 40 + 6
        // + 140 = 186.
        ws.size = DpSize(winW.dp, (maxOf(cardH.value, BLANK_H) + (if (toolbar.value) gap + maxOf(barH.value, 140) else 0)).dp)
    }

    Window(onCloseRequest = onStop, state = ws, visible = false, title = "同传字幕 · 字幕",
        undecorated = true, transparent = true, resizable = false,
        enabled = false,
        focusable = false, alwaysOnTop = true) {

        // Screen density, to turn the measured card height from px into dp.
        val density = LocalDensity.current.density
        if (!io.github.qualeren.simulsub.isWindows()) LaunchedEffect(Unit) { this@Window.overlayWindowEffect() }   // native window setup, skipped on Windows
        val toolbarView: @Composable () -> Unit = @Composable {
            toolbarView(o, prefs, onStop, density, locked, toolbar, barW, barH, poke)
        }

        // Unbounded wrapping lets the card and bar measure at their own size, whatever size the
        // window has at that moment.
        androidx.compose.foundation.layout.Column(modifier = Modifier.wrapContentSize(Alignment.TopCenter, unbounded = true), horizontalAlignment = Alignment.CenterHorizontally) {
            if (toolbar.value && barAbove) { toolbarView(); Spacer(Modifier.height(gap.dp)) }
            androidx.compose.foundation.layout.Box {
                CaptionCard(o, prefs, Modifier.width(cardW.value.dp)
                    .onSizeChanged { cardH.value = (it.height / density).roundToInt() }
                    // Key on `locked` so the handler restarts when locked flips.
                    .pointerInput(locked.value) {
                        if (locked.value) {
                            // While locked, a tap only reveals the unlock prompt; dragging and
                            // toggling the bar are off.
                            detectTapGestures { unlock.value = true }
                        } else coroutineScope {
                            // Tap toggles the control bar; drag moves the card and keeps where it was left.
                            launch { detectTapGestures { toolbar.value = !toolbar.value } }
                            // The tap and drag detectors run in separate coroutines so both listen
                            // to the same pointer input.
                            launch {
                                detectDragGestures(
                                    onDragStart = { dragging.value = true },
                                    onDragEnd = {
                                        dragging.value = false
                                        prefs.overlayX = x.value.roundToInt(); prefs.overlayY = y.value.roundToInt()
                                    },
                                    onDragCancel = { dragging.value = false },
                                ) { change, d ->
                                    change.consume()
                                    // The drag delta comes in pixels; converting it to dp keeps x
                                    // and y in the same units as the window position.
                                    x.value += d.x.toDp().value
                                    y.value += d.y.toDp().value
                                }
                            }
                        }
                    },
                    fixedH.value,
                    screenAt(x.value + cardW.value / 2, y.value).height * 0.4f,
                    // Resize grip, only while the control bar shows and the card is unlocked.
                    if (toolbar.value && !locked.value) ({ grip, _ ->
                        Box(grip.pointerInput(Unit) {
                            detectDragGestures(
                                onDragStart = {
                                    dragging.value = true
                                    if (fixedH.value <= 0f) fixedH.value = cardH.value.toFloat()
                                },
                                onDragEnd = {
                                    dragging.value = false
                                    prefs.widthFrac = cardW.value / screen.value.width
                                    prefs.heightFrac = fixedH.value / screen.value.height
                                },
                                onDragCancel = { dragging.value = false },
                            ) { change, d ->
                                change.consume()
                                // Stops the right edge at the edge of the display under the card's
                                // top-left. For example, with here.x 0, here.width 1920 and x
                                // 1500, the width is capped at 420. It never goes below 0.
                                cardW.value = (cardW.value + d.x.toDp().value)
                                    .coerceAtMost(here.x + here.width - x.value).coerceAtLeast(0f)
                                // Stops the bottom at the edge of that same display, never below
                                // 0.
                                fixedH.value = (fixedH.value + d.y.toDp().value)
                                    .coerceAtMost(here.y + here.height - y.value).coerceAtLeast(0f)
                            }
                        })
                    }) else null)
                // While locked, show a tappable "unlock" only after a tap anywhere on the window; hides again after a few seconds.
                // Tap the caption area to reveal, then tap 解锁 to unlock.
                if (locked.value && unlock.value) androidx.compose.foundation.layout.Box(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color(0xF526262B), RoundedCornerShape(8.dp))
                        .clickableNoRipple { locked.value = false; unlock.value = false }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) { Text("解锁", color = Color.White, fontSize = 13.sp) }
            }
            if (toolbar.value && !barAbove) { Spacer(Modifier.height(gap.dp)); toolbarView() }
        }
    }
}
