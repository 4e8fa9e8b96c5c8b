/*
 * Defines the settings window's color tokens as one set of named colors, with a fixed light set
 * and a fixed dark set. A composable getter picks between the two sets each time it is read, going
 * by the theme preference. Values other than "dark" and "light" fall back to isSystemInDarkTheme,
 * so the getter must be read inside composition.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Design tokens (app-wide color system) ──
class WindowPalette(
    val brand: Color, val onBrand: Color, val brandSoft: Color,
    val bg: Color, val card: Color, val card2: Color, val pill: Color,
    val line: Color, val line2: Color,
    val segTrack: Color, val segThumb: Color, val ctlFg: Color,
    val text: Color, val text2: Color, val muted: Color, val faint: Color,
    val ok: Color, val warn: Color, val warnSoft: Color, val err: Color, val errSoft: Color,
    val dark: Boolean,
)

/**
 * Light tokens: text and ctlFg share one near-black value, so control labels match body text, and
 * white onBrand sits on the saturated brand color.
 */
private val LIGHT = WindowPalette(
    brand = Color(0xFF5B4BD6), onBrand = Color.White, brandSoft = Color(0xFFE9E6FB),
    bg = Color(0xFFF6F6F8), card = Color.White, card2 = Color(0xFFF0F0F3), pill = Color(0xFFE8E8EC),
    line = Color(0xFFDCDCE2), line2 = Color(0xFFEDEDF1),
    segTrack = Color(0xFFE8E8EC), segThumb = Color.White, ctlFg = Color(0xFF16151C),
    text = Color(0xFF16151C), text2 = Color(0xFF3D3B48), muted = Color(0xFF6E6C7A), faint = Color(0xFFA3A1AE),
    ok = Color(0xFF2E7D4F), warn = Color(0xFF9A6700), warnSoft = Color(0xFFFFF4D6), err = Color(0xFFC5221F),
    errSoft = Color(0xFFFCE8E6), dark = false,
)

/**
 * Dark tokens flip the brand relation: the brand is a light tint, so onBrand is the dark text
 * color. dark is true so callers can branch without comparing colors.
 */
private val DARK = WindowPalette(
    brand = Color(0xFFA5B4FC), onBrand = Color(0xFF16151C), brandSoft = Color(0xFF2E2B4A),
    bg = Color(0xFF1A1A1E), card = Color(0xFF26262B), card2 = Color(0xFF2F2F35), pill = Color(0xFF34343B),
    line = Color(0xFF3C3C44), line2 = Color(0xFF2F2F36),
    segTrack = Color(0xFF34343B), segThumb = Color(0xFF4A4A53), ctlFg = Color(0xFFEDEDF1),
    text = Color(0xFFEDEDF1), text2 = Color(0xFFC9C9D1), muted = Color(0xFF9A9AA5), faint = Color(0xFF6E6E78),
    ok = Color(0xFF81C995), warn = Color(0xFFFDD663), warnSoft = Color(0xFF3D3420), err = Color(0xFFF28B82),
    errSoft = Color(0xFF3F2422), dark = true,
)

/** The settings window's tokens, by [Prefs.theme]: "system" follows the OS where it can be read. */
val c: WindowPalette
    @Composable get() = when (prefs.theme) {
        "dark" -> DARK
        "light" -> LIGHT
        else -> if (isSystemInDarkTheme()) DARK else LIGHT
    }
