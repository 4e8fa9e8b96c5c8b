package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Toolbar of the overlay: text-size, background-alpha and display toggles, and the service status row.
@Composable
private fun Toolbar(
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
            tag(dim, "字号")
            // Size steps by 2 sp and is clamped to 5..36, so 35 + 2 gives 36 and 6 − 2 gives 5.
            btn("A−") { prefs.textSp = (prefs.textSp - 2).coerceIn(5f, 36f) }
            btn("A+") { prefs.textSp = (prefs.textSp + 2).coerceIn(5f, 36f) }
            sep()
            tag(dim, "背景")
            // Alpha moves in 0.15 steps clamped to 0..1, so from 0 the steps run 0.15, 0.30 … 0.90
            // and the next press lands on 1 rather than 1.05.
            btn("−") { prefs.bgAlpha = (prefs.bgAlpha - 0.15f).coerceIn(0f, 1f) }
            btn("+") { prefs.bgAlpha = (prefs.bgAlpha + 0.15f).coerceIn(0f, 1f) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label names the mode currently active, and tapping flips it.
            btn(if (prefs.finalOnly) "说完再出" else "边听边出") {
                prefs.finalOnly = !prefs.finalOnly
            }
            sep()
            sw(dim, "原文", prefs.showJa) { prefs.showJa = !prefs.showJa }
            sw(dim, "用时", prefs.showStats) { prefs.showStats = !prefs.showStats }
            sep()
            btn("锁定", onClick = onLock)
            btn("✕", Color(0xFFF28B82), onStop)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            light("翻译", o.mtLight.value, o.mtReason.value)
            sep()
            light("Jev", o.jevLight.value, o.jevReason.value)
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
