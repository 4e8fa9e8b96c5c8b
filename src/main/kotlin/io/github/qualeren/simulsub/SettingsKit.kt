/*
 * Small composables the settings pages are built from, all coloured from c and sharing one 8dp
 * rounded shape. Every control takes its value and a callback and holds no state of its own except
 * Dropdown, which remembers only whether its menu is open, so the caller owns the data and must
 * feed changes back in. Labels, hints and dividers set the spacing rhythm between them.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Slider as MaterialSlider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Settings window kit: the small controls the settings fragments are built from ──

private val round = RoundedCornerShape(8.dp)

@Composable
fun Label(t: String) {
    // More top than bottom padding, so a label sits with the control below it.
    Text(t, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
}

@Composable
fun Hint(t: String) {
    Text(t, color = c.muted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
fun Divider() {
    // The padding is outside the height, so the divider takes 13dp of space while only the middle
    // 1dp is painted.
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).height(1.dp).background(c.line2))
}

/** Takes the free width of a row, pushing what follows to its end. */
@Composable
fun RowScope.Grow() = Spacer(Modifier.weight(1f))

@Composable
fun SwitchRow(title: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The text column takes all free width, which puts the switch at the row's right end; a null
    // hint adds no second line.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, fontSize = 14.sp)
            hint?.let { Text(it, color = c.muted, fontSize = 12.sp, lineHeight = 18.sp) }
        }
        Switch(checked, onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = c.brand, checkedTrackColor = c.brand,
            uncheckedThumbColor = c.segThumb, uncheckedTrackColor = c.faint,
        ))
    }
}

/** A text button; greyed and inert when not [enabled]. */
@Composable
fun TextBtn(t: String, enabled: Boolean = true, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple is rounded, and padding after clickable
    // makes the whole padded area respond.
    Text(t, color = if (enabled) c.brand else c.faint, fontSize = 14.sp,
        modifier = Modifier.clip(round).clickable(enabled, onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp))
}

/** A filled button: brand colour when [primary], else the quiet pill colour. */
@Composable
fun Btn(t: String, primary: Boolean = false, onClick: () -> Unit) {
    // Unlike TextBtn, this button has no disabled state: its click always runs.
    Text(t, color = if (primary) c.onBrand else c.ctlFg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(if (primary) c.brand else c.pill, round).clip(round).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp))
}

/** A text field, one line unless not [singleLine]; [secret] hides what is typed. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, placeholder: String = "", secret: Boolean = false, singleLine: Boolean = true) {
    Box(Modifier.fillMaxWidth().background(c.card, round).border(1.dp, c.line, round).padding(horizontal = 10.dp, vertical = 8.dp)) {
        // The placeholder is drawn in the same Box under the input, and disappears as soon as
        // value has any character.
        if (value.isEmpty()) Text(placeholder, color = c.faint, fontSize = 14.sp)
        // secret only masks what is drawn; onChange still receives the real text.
        BasicTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = singleLine,
            textStyle = TextStyle(color = c.text, fontSize = 14.sp), cursorBrush = SolidColor(c.text),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
    }
}

/** A segmented choice of (value, label) options. */
@Composable
fun Seg(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.background(c.segTrack, round).padding(3.dp)) {
        for ((v, label) in options) {
            // Options are matched by value, so a selected value matching none leaves all options
            // unhighlighted, and duplicate values highlight together.
            val on = v == selected
            Text(label, color = if (on) c.text else c.muted, fontSize = 14.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.background(if (on) c.segThumb else c.segTrack, round)
                    .clickable { onSelect(v) }.padding(horizontal = 14.dp, vertical = 6.dp))
        }
    }
}

@Composable
fun Dropdown(items: List<String>, selected: Int, onSelected: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(Modifier.background(c.card, round).border(1.dp, c.line, round).clickable { open = true }
            .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // An index outside items, such as -1, shows empty text.
            Text(items.getOrElse(selected) { "" }, color = c.text, fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            Text("▾", color = c.muted, fontSize = 12.sp)
        }
        // Dismissing the menu, for example by clicking outside it, closes it without calling
        // onSelected.
        DropdownMenu(open, { open = false }, Modifier.background(c.card)) {
            // Picking closes the menu and then reports the item's index; whether the shown item
            // changes is up to the caller passing a new selected.
            items.forEachIndexed { i, t ->
                DropdownMenuItem({ open = false; onSelected(i) }) { with(DropdownItemText(i, selected, t)) { invoke() } }
            }
        }
    }
}

/** A slider over [range]; [steps] are the stops between its ends. */
@Composable
fun Slider(value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, onChange: (Float) -> Unit) {
    // steps excludes the ends: a range of 0f..1f with steps = 3 gives stops at 0, 0.25, 0.5, 0.75
    // and 1.
    MaterialSlider(value, onChange, valueRange = range, steps = steps, colors = SliderDefaults.colors(
        thumbColor = c.brand, activeTrackColor = c.brand, inactiveTrackColor = c.line,
        activeTickColor = c.onBrand, inactiveTickColor = c.muted,
    ))
}

/** A release's name and notes. */
@Composable
internal fun UpdateBox(release: Release) {
    // The notes text is shown as given, with 6dp between the title and the notes.
    Column(Modifier.fillMaxWidth().background(c.brandSoft, round).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("有新版本：${release.name}", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(release.notes, color = c.text2, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
