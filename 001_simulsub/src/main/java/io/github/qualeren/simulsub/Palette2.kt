package io.github.qualeren.simulsub

import androidx.compose.ui.graphics.Color

// ── Design tokens (app-wide color system) ──
class Palette2(
    val brand: Color, val onBrand: Color, val brandSoft: Color,
    val bg: Color, val card: Color, val card2: Color, val pill: Color,
    val line: Color, val line2: Color,
    val segTrack: Color, val segThumb: Color, val ctlFg: Color,
    val text: Color, val text2: Color, val muted: Color, val faint: Color,
    val ok: Color, val warn: Color, val warnSoft: Color, val err: Color, val errSoft: Color,
    val dark: Boolean,
)
