/*
 * Draws one rounded, clickable card for each entry in PALETTES inside the enclosing flow row.
 * Clicking a card stores its id in prefs.palette. The card whose id matches the current palette
 * gets a 2 dp border in the text colour instead of the usual 1 dp line. Each card shows a circular
 * swatch with a sample glyph, then the palette label.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The palette cards row. Called inside the FlowRow, so its items
 *  resolve against the row's FlowRowScope. */
object PaletteRowContent {
  @Composable
  operator fun FlowRowScope.invoke() {
    PALETTES.forEach { p ->
      val sel = p.id == palette(prefs.palette).id
      // The clickable modifier comes before the padding, so the tap area covers the whole 40 dp
      // card, padding included.
      Row(
        Modifier.height(40.dp).background(c.card, RoundedCornerShape(20.dp))
          .border(if (sel) 2.dp else 1.dp, if (sel) c.text else c.line, RoundedCornerShape(20.dp))
          .clickable { prefs.palette = p.id }.padding(start = 4.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
      ) {
        // OR-ing with 0xFF000000 sets the alpha byte to full, so the swatch is opaque; for
        // example, 0x202020 becomes 0xFF202020.
        Box(
          Modifier.size(30.dp).background(Color(p.bg or 0xFF000000L), CircleShape)
            .border(1.dp, Color(0x33888888), CircleShape),
          contentAlignment = Alignment.Center,
        ) { Text("字", color = Color(p.zh), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        // Unselected cards show their label in the secondary text colour.
        Spacer(Modifier.width(8.dp)); Text(p.label, color = if (sel) c.text else c.text2, fontSize = 14.sp)
      }
    }
  }
}
