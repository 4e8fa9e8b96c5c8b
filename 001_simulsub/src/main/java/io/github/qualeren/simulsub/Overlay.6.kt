package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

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
private fun toolbarLight(name: String, l: ServiceStatus.Light, why: String) {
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
