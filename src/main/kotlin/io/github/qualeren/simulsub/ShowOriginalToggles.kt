/*
 * Shows two independent switches separated by a divider, which write straight to prefs.showJa and
 * prefs.showStats; neither passes explanatory text.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ShowOriginalToggles {
    // 两个独立开关：是否显示原文、是否显示识别和翻译用时。
    @Composable
    fun ColumnScope.toggles() {
        SwitchRow("同时显示原文", null, prefs.showJa) { prefs.showJa = it }
        Divider()
        SwitchRow("显示识别和翻译用时", null, prefs.showStats) { prefs.showStats = it }
    }
}
