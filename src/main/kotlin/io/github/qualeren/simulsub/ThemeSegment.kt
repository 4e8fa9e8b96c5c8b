/*
 * Offers a three-way segmented choice that stores the key system, light or dark in prefs.theme and
 * shows separate labels.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ThemeSegment {
    // 这个窗口自己的白天 / 夜间，跟字幕颜色是两套独立的设置。
    @Composable
    fun ColumnScope.theme() {
        Hint("这个窗口用白天还是夜间颜色。不影响悬浮字幕，字幕颜色在「字幕」里选。")
        Seg(listOf("system" to "跟随系统", "light" to "白天", "dark" to "夜间"), prefs.theme) { prefs.theme = it }
    }
}
