/*
 * Draws the tray icon as shapes scaled from the canvas size, white on dark trays and black
 * otherwise. On fills the rounded rect and erases two bars from it, while off strokes only the
 * outline and paints the bars solid inside it.
 */
package io.github.qualeren.simulsub

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/** Tray icon painted at draw time: a rounded rect, hollow when off, with two bars
 *  knocked out of it when on. */
internal class TrayIcon(val on: Boolean, val dark: Boolean) : Painter() {
    override val intrinsicSize = androidx.compose.ui.geometry.Size(64f, 64f)
    override fun DrawScope.onDraw() {
        val w = size.width; val h = size.height
        val c = if (dark) Color.White else Color.Black
        val r = androidx.compose.ui.geometry.CornerRadius(w * 0.14f)
        val tl = androidx.compose.ui.geometry.Offset(w * 0.08f, h * 0.20f)
        val sz = androidx.compose.ui.geometry.Size(w * 0.84f, h * 0.60f)
        if (on) drawRoundRect(c, tl, sz, r)
        else drawRoundRect(c, tl, sz, r, androidx.compose.ui.graphics.drawscope.Stroke(w * 0.07f))
        // Clear only cuts holes because the filled rect was drawn first; on a 64-unit canvas this
        // upper bar spans x 15.36 to 48.64.
        drawRect(c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.24f, h * 0.42f),
            size = androidx.compose.ui.geometry.Size(w * 0.52f, h * 0.07f),
            blendMode = if (on) BlendMode.Clear else BlendMode.SrcOver)
        drawRect(c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.32f, h * 0.56f),
            size = androidx.compose.ui.geometry.Size(w * 0.36f, h * 0.07f),
            blendMode = if (on) BlendMode.Clear else BlendMode.SrcOver)
    }
    // Equal when (on, dark) match.
    override fun equals(other: Any?) = other is TrayIcon && other.on == on && other.dark == dark
    /**
     * Combines both flags so icons that are equal under equals also hash alike.
     */
    override fun hashCode() = on.hashCode() * 31 + dark.hashCode()
}
