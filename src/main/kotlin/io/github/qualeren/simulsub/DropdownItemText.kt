package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text of one dropdown menu item, semibold when it is the selected one. */
internal class DropdownItemText(private val i: Int, private val selected: Int, private val t: String) {
    @Composable
    operator fun RowScope.invoke() {
        // Only the item whose index equals selected is SemiBold; colour and size are the same for
        // all items.
        Text(t, color = c.text, fontSize = 14.sp,
            fontWeight = if (i == selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
