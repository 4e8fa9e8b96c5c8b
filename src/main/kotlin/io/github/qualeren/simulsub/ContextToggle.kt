/*
 * Builds the content-type and context settings; the sentence-count slider appears only while
 * prefs.contextOn is true, and switching it off hides the slider without changing
 * prefs.contextSentences.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ContextToggle {
    // 内容类型 + 上文开关和参考句数。
    @Composable
    fun ColumnScope.toggle() {
        Label("内容类型")
        Scenes()
        SwitchRow("结合上文来翻译",
            "翻译每句话时，把前面刚说过的几句一起交给翻译参考，帮助它理解人称、指代和省略的内容。参考的句子越多，翻译要处理的文字越多，可能更慢。",
            prefs.contextOn) {
            prefs.contextOn = it
        }
        if (prefs.contextOn) {
            Label("参考前面 ${prefs.contextSentences} 句")
            // The slider spans 1 to 5, and its float is rounded back to an Int, so 2.6 is stored
            // as 3.
            Slider(prefs.contextSentences.toFloat(), 1f..5f, 3) { prefs.contextSentences = Math.round(it) }
        }
    }
}
