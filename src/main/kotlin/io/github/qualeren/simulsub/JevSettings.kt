/*
 * Renders the settings section for sentence-boundary detection and translation checking, reading
 * and writing state through prefs on each composition. When either switch is on, it adds a
 * provider dropdown and, for providers whose needsKey is true, a masked key field with save and
 * clear actions. Key writes go through prefs.setJevKey, and a false result from it becomes the
 * inline error text.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 智能断句 (JEV) + 检查译文 */
object JevSettings {

    @Composable
    operator fun invoke(column: ColumnScope) {
        SwitchRow("智能断句", "由 Jev 模型判断一句话是否真的说完，减少把一句话切成两半的情况。", prefs.jevOn,
            onChange = { prefs.jevOn = it })

        SwitchRow("检查译文", "由 Jev 模型检查每句译文是否把意思译反、漏了否定等，发现问题就重新翻译这一句。" +
            "打开后每句字幕会稍晚出现。", prefs.jevCheck,
            onChange = { prefs.jevCheck = it })

        // With both switches off, the provider and key controls are not shown at all.
        if (!prefs.jevOn && !prefs.jevCheck) return

        val p = prefs.jevProvider
        Label("Jev 在线模型服务")
        Dropdown(
            items     = JevProvider.entries.map { "${it.label}（${it.note}）" },
            selected  = p.ordinal,
            onSelected = { prefs.jevProvider = JevProvider.entries[it] },
        )

        if (!p.needsKey) {
            Hint("不用填 key，打开就能用。这是免费的公共服务，可能随时限速或停用；服务不可用时，字幕照常显示，只是不做辅助。" +
                "只发送识别出的文字和译文，不发送声音。")
        } else {
            val saved = prefs.jevKey(p)
            // Only the last four characters of a saved key appear, so a key ending in "wxyz" shows
            // as "…wxyz".
            Label(if (saved != null) "${p.label} 的 key：已保存（…${saved.takeLast(4)}）" else "${p.label} 的 key：还没填")

            // Both states are keyed on p, so picking another provider discards half-typed input
            // and any error.
            var input by remember(p) { mutableStateOf("") }
            var err   by remember(p) { mutableStateOf<String?>(null) }
            Field(input,
                        onChange = { input = it; err = null },
                        placeholder = if (saved != null) "输入新的 key 来替换" else "在这里粘贴 key",
                        secret = true)

            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                err?.let { Text(it, color = c.err, fontSize = 13.sp) }
                Grow()
                TextBtn("清除", onClick = {
                    if (!prefs.setJevKey(p, null)) err = "没能从钥匙串删掉 key，请再试一次"
                }, enabled = saved != null)
                Btn("保存", primary = true, onClick = {
                    val k = input.trim()
                    when {
                        // Input that is blank after trimming is ignored without showing an error.
                        k.isEmpty() -> Unit
                        !Jev.validKey(k) -> err = "key 里有空格、换行或特殊字符，请重新复制"
                        // Input is cleared only after a successful save, so a failed save leaves
                        // the text in place for a retry.
                        !prefs.setJevKey(p, k) -> err = "key 没能存进钥匙串，请再试一次"
                        else -> input = ""
                    }
                })
            }

            Hint("只发送识别出的文字和译文，不发送声音。key " + (if (isWindows) "加密保存在这台电脑上，" +
                "只有你的 Windows 账户能读出" else "保存在这台 Mac 的钥匙串里") + "，不会写进使用记录。")
        }
    }
}
