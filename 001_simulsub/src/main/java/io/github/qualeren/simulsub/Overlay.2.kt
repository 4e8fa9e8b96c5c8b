package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Caption rendering -----------------------------------------------
// Visuals come from Prefs; layout is parameterized by fixedHeight / maxHeight.

@Composable
fun CaptionCard(
    o: OverlayState,
    prefs: Prefs,
    modifier: Modifier = Modifier,
    fixedHeight: Float = 0f,
    maxHeight: Float = Float.MAX_VALUE,
    corners: (@Composable BoxScope.(color: ComposeColor) -> Unit)? = null,
) {
    val pal = palette(prefs.palette)
    // Example: textSp 20 gives 32sp; the clamp keeps the result between 8sp and 57.6sp.
    val sp = prefs.textSp.coerceIn(5f, 36f) * 1.6f // 字号放大1.6倍，设置值限制在5-36
    val a = prefs.bgAlpha
    val bg = ComposeColor(pal.bg).copy(alpha = a)
    // Drop shadow for palettes that use one; blurrier when the background is nearly transparent.
    val shadow = if (pal.shadow) {
        // The 0.2 alpha threshold matches the one that enables the hairline border.
        Shadow(color = ComposeColor(0xEE000000), offset = Offset(0f, 1.5f), blurRadius = if (a < 0.2f) 6f else 4.5f)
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
            if (!l.ja.isNullOrEmpty()) withStyle(SpanStyle(color = ComposeColor(pal.ja), fontSize = (sp * 0.62f).sp)) {
                append(l.ja); append('\n')
            }
            // Non-final lines get the draft color, a leading ellipsis and 0.85× size so they read
            // as provisional.
            if (l.isFinal) append(l.zh) else withStyle(SpanStyle(color = ComposeColor(pal.draft), fontSize = (sp * 0.85f).sp)) {
                append("… "); append(l.zh)
            }
        }
    }
    val shape = RoundedCornerShape(12.dp)
    // Faint edge only for shadowed palettes on a visible background; otherwise transparent.
    val hairline = if (pal.shadow && a >= 0.2f) ComposeColor(0x1AFFFFFF) else ComposeColor.Transparent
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
            val arcModifier = if (fixedHeight > 0f) Modifier.height(fixedHeight.dp)
                else Modifier.heightIn(max = maxHeight.dp)
            // The text area is shown when there are lines, or always when the height is fixed.
            if (lines.isNotEmpty() || fixedHeight > 0f) {
                // The text measures at full height, and its bottom is aligned to the bottom of the
                // area. Overflow is clipped off the top, so the newest lines stay visible.
                Box(modifier = Modifier.fillMaxWidth().then(arcModifier).clipToBounds().wrapContentHeight(Alignment.Bottom, unbounded = true),
                    contentAlignment = Alignment.TopStart) {
                    // This 1.3× line height applies to every line, including the smaller hint and
                    // draft spans.
                    Text(text = text, color = ComposeColor(pal.zh), fontSize = sp.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center, lineHeight = (sp * 1.3f).sp,
                        style = TextStyle(shadow = shadow),
                        modifier = Modifier.fillMaxWidth())
                }
            }
            // Diagnostic line, at most three lines.
            diag?.let { Text(it, color = ComposeColor(pal.stats), fontSize = 15.sp, textAlign = TextAlign.Center, maxLines = 3, modifier = Modifier.fillMaxWidth()) }
        }
        // Optional corner decorations, drawn in the card's box with the palette's text color.
        corners?.invoke(this, ComposeColor(pal.zh))
    }
}
