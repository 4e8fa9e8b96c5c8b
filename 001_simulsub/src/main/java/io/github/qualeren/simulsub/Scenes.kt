package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

/** 内容类型：选一个场景，下面是它的说明。 */
@Composable
fun Scenes() {
    val all = prefs.scenes
    val now = prefs.scene
    Column {
        Dropdown(all.map { it.label }, all.indexOfFirst { it.id == now.id }) { prefs.scene = all[it] }
        Hint(now.summary(prefs.targetLang))
    }
}
