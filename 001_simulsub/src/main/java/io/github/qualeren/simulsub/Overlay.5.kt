package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.MouseInfo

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
