package io.github.qualeren.simulsub

import androidx.compose.runtime.Composable

/** 设置 › 字幕: text size and background, how much stays on screen, 恢复默认. */
@Composable
fun CaptionLook() {
    val size = prefs.textSp
    val alpha = prefs.bgAlpha
    // The toolbar's ranges; setStyle writes both values at once, the one not moved as it stands.
    Label("字号 ${Math.round(size)}")
    Slider(size, MIN_SP..MAX_SP, 0) { prefs.setStyle(Math.round(it).toFloat(), alpha) }
    Label("背景不透明度 ${Math.round(alpha * 100)}%")
    Slider(alpha, 0f..1f, 0) { prefs.setStyle(size, Math.round(it * 100) / 100f) }
    Divider()
    // CaptionBoard keeps at least the sentences and drops older ones only past the characters.
    Label("至少保留 ${prefs.keepSentences} 句")
    Slider(prefs.keepSentences.toFloat(), 1f..10f, 8) { prefs.keepSentences = Math.round(it) }
    Label("字数上限 ${prefs.keepChars}")
    Hint("句子多于上面的句数时，译文总字数超过这个上限就从最早的一句删起。字幕正在显示时马上生效。")
    // Stops every 20 characters, 0 to 300.
    Slider(prefs.keepChars.toFloat(), 0f..300f, 14) { prefs.keepChars = Math.round(it / 20) * 20 }
    Divider()
    TextBtn("恢复默认") { prefs.resetStyle() }
    Hint("字幕颜色、字号、背景、原文和用时开关、保留的句数和字数，还有字幕的大小，都回到刚装好时的样子。")
}
