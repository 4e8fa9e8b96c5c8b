package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Rectangle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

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
internal suspend fun PointerInputScope.pressOrDrag(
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

// ---- Caption rendering -----------------------------------------------
// Visuals come from Prefs; layout is parameterized by fixedHeight / maxHeight.

@Composable
fun CaptionCard(
    o: OverlayState,
    prefs: Prefs,
    modifier: Modifier = Modifier,
    fixedHeight: Float = 0f,
    maxHeight: Float = Float.MAX_VALUE,
    corners: (@Composable BoxScope.(color: Color) -> Unit)? = null,
) {
    val pal = palette(prefs.palette)
    // Example: textSp 20 gives 32sp; the clamp keeps the result between 8sp and 57.6sp.
    val sp = prefs.textSp.coerceIn(MIN_SP, MAX_SP) * SP_SCALE // 字号放大1.6倍，设置值限制在5-36
    val a = prefs.bgAlpha
    val bg = Color(pal.bg).copy(alpha = a)
    // Drop shadow for palettes that use one; blurrier when the background is nearly transparent.
    val shadow = if (pal.shadow) {
        // The 0.2 alpha threshold matches the one that enables the hairline border.
        Shadow(color = Color(0xEE000000), offset = Offset(0f, 1.5f), blurRadius = if (a < 0.2f) 6f else 4.5f)
    } else null
    val lines by o.lines
    val diag by o.diag
    // Build one annotated String (JA hint small on top of its ZH) so the caption wraps like ordinary text.
    val text = buildAnnotatedString {
        // Newlines go only between lines, so no blank line trails the last one.
        lines.forEachIndexed { i, l ->
            if (i > 0) append('\n')
            // The trailing newline puts the ZH text on its own line under the hint; at 32sp the
            // hint is about 19.8sp.
            if (!l.ja.isNullOrEmpty()) withStyle(SpanStyle(color = Color(pal.ja), fontSize = (sp * 0.62f).sp)) {
                append(l.ja); append('\n')
            }
            // Non-final lines get the draft color, a leading ellipsis and 0.85× size so they read
            // as provisional.
            if (l.isFinal) append(l.zh) else withStyle(SpanStyle(color = Color(pal.draft), fontSize = (sp * 0.85f).sp)) {
                append("… "); append(l.zh)
            }
        }
    }
    val shape = RoundedCornerShape(12.dp)
    // Faint edge only for shadowed palettes on a visible background; otherwise transparent.
    val hairline = if (pal.shadow && a >= 0.2f) Color(0x1AFFFFFF) else Color.Transparent
    // fixedHeight > 0 pins the text area to that height; otherwise it wraps up to maxHeight.
    // Either way the text is bottom-aligned and clipped to the area.
    Box(modifier = modifier
        .background(bg, shape)
        .border(0.5.dp, hairline, shape),
        contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A positive fixedHeight takes precedence and maxHeight is ignored; the default
            // maxHeight of Float.MAX_VALUE leaves wrapping uncapped.
            val heightModifier = if (fixedHeight > 0f) Modifier.height(fixedHeight.dp)
                else Modifier.heightIn(max = maxHeight.dp)
            // The text area is shown when there are lines, or always when the height is fixed.
            if (lines.isNotEmpty() || fixedHeight > 0f) {
                // The text measures at full height, and its bottom is aligned to the bottom of the
                // area. Overflow is clipped off the top, so the newest lines stay visible.
                Box(modifier = Modifier.fillMaxWidth().then(heightModifier).clipToBounds().wrapContentHeight(Alignment.Bottom, unbounded = true),
                    contentAlignment = Alignment.TopStart) {
                    // This 1.3× line height applies to every line, including the smaller hint and
                    // draft spans.
                    Text(text = text, color = Color(pal.zh), fontSize = sp.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center, lineHeight = (sp * 1.3f).sp,
                        style = TextStyle(shadow = shadow),
                        modifier = Modifier.fillMaxWidth())
                }
            }
            // Diagnostic line, at most three lines.
            diag?.let { Text(it, color = Color(pal.stats), fontSize = 15.sp, textAlign = TextAlign.Center, maxLines = 3, modifier = Modifier.fillMaxWidth()) }
        }
        // Optional corner decorations, drawn in the card's box with the palette's text color.
        corners?.invoke(this, Color(pal.zh))
    }
}

// Toolbar of the overlay: text-size, background-alpha and display toggles, and the service status row.
@Composable
internal fun Toolbar(
    o: OverlayState,
    prefs: Prefs,
    onLock: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier,
) {
    val dim = Color(0xFF8B8B94)
    Column(
        modifier = modifier
            .background(Color(0xF526262B), RoundedCornerShape(10.dp))
            .border(0.5.dp, Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            toolbarTag(dim, "字号")
            // Size steps by 2 sp and is clamped to 5..36, so 35 + 2 gives 36 and 6 − 2 gives 5.
            toolbarBtn("A−") { prefs.textSp = (prefs.textSp - 2).coerceIn(MIN_SP, MAX_SP) }
            toolbarBtn("A+") { prefs.textSp = (prefs.textSp + 2).coerceIn(MIN_SP, MAX_SP) }
            toolbarSep()
            toolbarTag(dim, "背景")
            // Alpha moves in 0.15 steps clamped to 0..1, so from 0 the steps run 0.15, 0.30 … 0.90
            // and the next press lands on 1 rather than 1.05.
            toolbarBtn("−") { prefs.bgAlpha = (prefs.bgAlpha - 0.15f).coerceIn(0f, 1f) }
            toolbarBtn("+") { prefs.bgAlpha = (prefs.bgAlpha + 0.15f).coerceIn(0f, 1f) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label names the mode currently active, and tapping flips it.
            toolbarBtn(if (prefs.finalOnly) "说完再出" else "边听边出") {
                prefs.finalOnly = !prefs.finalOnly
            }
            toolbarSep()
            toolbarSwitch(dim, "原文", prefs.showJa) { prefs.showJa = !prefs.showJa }
            toolbarSwitch(dim, "用时", prefs.showStats) { prefs.showStats = !prefs.showStats }
            toolbarSep()
            toolbarBtn("锁定", onClick = onLock)
            toolbarBtn("✕", Color(0xFFF28B82), onStop)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            toolbarLight("翻译", o.mtLight.value, o.mtReason.value)
            toolbarSep()
            toolbarLight("Jev", o.jevLight.value, o.jevReason.value)
        }
    }
}

@Composable
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier {
    // Remembered so the same interaction source is kept across recompositions; a null indication
    // drops the ripple.
    val source = remember {
        MutableInteractionSource()
    }
    return this.then(Modifier.clickable(interactionSource = source, indication = null, onClick = onClick))
}

// ---------- overlay ----------

private const val BLANK_H = 40 // min overlay card height

@Composable
fun OverlayWindow(o: OverlayState, prefs: Prefs, onStop: () -> Unit) {
    fun primary(): Rectangle =
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
    fun displays(): List<Rectangle> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }

    val screen = remember { mutableStateOf(primary()) }
    val screens = remember { mutableStateOf(displayBounds()) }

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
            val now = displayBounds()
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
    val move = remember { MoveDragHandler(locked, unlock, toolbar, dragging, x, y, cardW, fixedH, cardH, screens, prefs, screen) }
    val corners = remember(here) { CaptionCornerHandles(here, prefs, fixedH, cardH, dragging, x, cardW, y, screen, screens) }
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

    Window(onCloseRequest = onStop, state = ws, visible = true, title = "同传字幕 · 字幕",
        undecorated = true, transparent = true, resizable = false,
        enabled = true,
        focusable = false, alwaysOnTop = true) {

        // Screen density, to turn the measured card height from px into dp.
        val density = LocalDensity.current.density
        if (!isWindows) LaunchedEffect(Unit) { this@Window.disableWindowShadow() }   // native window setup, skipped on Windows
        val toolbarView: @Composable () -> Unit = @Composable {
            OverlayWindowToolbarView(o, prefs, onStop, density, locked, toolbar, barW, barH, poke)()
        }

        // Unbounded wrapping lets the card and bar measure at their own size, whatever size the
        // window has at that moment.
        Column(modifier = Modifier.wrapContentSize(Alignment.TopCenter, unbounded = true), horizontalAlignment = Alignment.CenterHorizontally) {
            if (toolbar.value && barAbove) { toolbarView(); Spacer(Modifier.height(gap.dp)) }
            Box {
                CaptionCard(o, prefs, Modifier.width(cardW.value.dp)
                    .onSizeChanged { cardH.value = (it.height / density).roundToInt() }
                    // Tap: toolbar, or the unlock prompt while locked; drag: move, clamped and saved.
                    .pointerInput(Unit, move),
                    fixedH.value,
                    screenAt(x.value + cardW.value / 2, y.value).height * 0.4f,
                    // Resize grip, only while the control bar shows and the card is unlocked.
                    if (toolbar.value && !locked.value) ({ color -> with(corners) { invoke(color) } }) else null)
                // While locked, show a tappable "unlock" only after a tap anywhere on the window; hides again after a few seconds.
                // Tap the caption area to reveal, then tap 解锁 to unlock.
                if (locked.value && unlock.value) Box(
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

// Current mouse pointer position in screen coordinates.
private fun pressOrDragPointer(): Pair<Float, Float> =
    MouseInfo.getPointerInfo().location.let { it.x.toFloat() to it.y.toFloat() }

/**
 * Reading value during composition makes the caller recompose when the lines change.
 */
private fun captionCardLines(linesDelegate: MutableState<List<OverlayState.Line>>) = linesDelegate.value

private fun captionCardDiag(diagDelegate: MutableState<String>) = diagDelegate.value

@Composable
private fun toolbarTag(dim: Color, t: String) {
    Text(t, color = dim, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp, end = 2.dp))
}

@Composable
private fun toolbarBtn(t: String, color: Color = Color.White, onClick: () -> Unit) {
    // Height is fixed at 36dp and width never drops below it, so a one-character label still gets
    // at least a 36dp square box.
    Box(Modifier.height(36.dp).widthIn(min = 36.dp).clickableNoRipple(onClick).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
        Text(t, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun toolbarSep() {
    // Alpha 0x1A is 26 of 255, so the divider is white at about 10% opacity.
    Box(Modifier.padding(horizontal = 3.dp).width(1.dp).height(16.dp).background(Color(0x1AFFFFFF)))
}

@Composable
private fun toolbarSwitch(dim: Color, t: String, on: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.height(36.dp)
            .clickableNoRipple(onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The dot keeps its 7dp size in both states: filled when on, outlined in the dim colour
        // when off.
        Box(
            modifier = Modifier.size(7.dp).then(
                if (on) Modifier.background(Color(0xFFA5B4FC), CircleShape)
                else Modifier.border(1.dp, dim, CircleShape)
            )
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            t,
            color = if (on) Color.White else dim,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun toolbarLight(name: String, l: ServiceStatus.Light, why: String?) {
    Row(
        modifier = Modifier.height(28.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Masking to the low 32 bits keeps a colour whose alpha has its top bit set from
        // sign-extending. For example, -16711936 (0xFF00FF00) becomes 0xFF00FF00L instead of
        // 0xFFFFFFFFFF00FF00L.
        Box(modifier = Modifier.size(7.dp).background(Color(l.color.toLong() and 0xFFFFFFFFL), CircleShape))
        Spacer(modifier = Modifier.width(5.dp))
        // A grey light that is simply switched off shows the reason instead of its word.
        val word = if (l == ServiceStatus.Light.GREY && why == "未开启") why else l.word
        Text("$name $word", color = Color(0xFFDADCE0), fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Maximum window bounds exclude space taken by task bars and similar system areas.
 */
private fun primaryBounds(): Rectangle = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds

// Falls back to the maximum window bounds when no screen device is reported.
private fun displayBounds(): List<Rectangle> {
    val g = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // Yields one rectangle per screen device.
    return g.screenDevices.map { it.defaultConfiguration.bounds }.ifEmpty { listOf(g.maximumWindowBounds) }
}

// Screen containing the point, or the first screen when none does.
private fun screenAt(screens: MutableState<List<Rectangle>>, px: Float, py: Float) =
    screens.value.firstOrNull { it.contains(px.roundToInt(), py.roundToInt()) } ?: screens.value.first()

// Card width as a fraction of the current screen's width, limited to 20%..100%.
private fun widthOf(screen: MutableState<Rectangle>, frac: Float) = screen.value.width * frac.coerceIn(Prefs.MIN_WIDTH, 1f)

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
             else BLANK_H.toFloat()                     // fallback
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
        (cardW.value / screen.value.width).coerceIn(Prefs.MIN_WIDTH, 1f),
        if (fixedH.value > 0f) (fixedH.value / screen.value.height).coerceIn(0.05f, 0.4f) else 0f,
    )
}
