/*
 * Settings fragment for session logs: a switch for keeping logs, then the log files in the data
 * directory with their size, state and delete buttons. A counter, tick, keys the remembered folder
 * listing, so each bump, whether from the one-second timer or after a delete, makes the next
 * composition list the folder again. note holds the outcome of the last delete-all and stays until
 * a later delete-all clears it.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 设置 › 记录: 记录每次使用 and the logs the sessions left. */
@Composable
fun SessionLogs() {
    SwitchRow("记录每次使用", "每次使用留下一份文字记录（不含声音和 key），可以发给开发者帮助反馈问题。下次开始字幕时生效。",
        prefs.keepLogs) { prefs.keepLogs = it }
    Divider()
    // Nothing tells the page when a session writes or finishes its log: list the folder again each second.
    var tick by remember { mutableIntStateOf(0) }
    // The loop lives as long as the fragment is composed and is cancelled with it.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    var note by remember { mutableStateOf<String?>(null) }
    // Keyed on tick, the folder is read at most once per tick rather than on every recomposition.
    val logs = remember(tick) { SessionLog.list(dataDir) }
    Label("记录文件")
    Hint("放在 ${SessionLog.dir(dataDir).absolutePath}")
    if (logs.isEmpty()) Hint("还没有记录。")
    for (f in logs) Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(f.name, color = c.text, fontSize = 14.sp)
            // A .part that no session holds was left by one that never finished.
            val state = if (SessionLog.complete(f)) "完整" else if (SessionLog.isActive(f)) "正在写入" else "没写完"
            // Size in KB with one decimal, so a 1536-byte file shows "1.5 KB".
            Text("%.1f KB · %s".format(f.length() / 1024.0, state), color = c.muted, fontSize = 12.sp)
        }
        // A file still being written cannot be deleted; bumping tick refreshes the list at once
        // instead of waiting up to a second.
        TextBtn("删除", enabled = !SessionLog.isActive(f)) { SessionLog.delete(f); tick++ }
    }
    if (logs.isNotEmpty()) TextBtn("全部删除") {
        // deleteAll returns how many files stayed behind; with none left the note is cleared.
        val left = SessionLog.deleteAll(dataDir)
        note = if (left > 0) "有 $left 份没能删除（正在写入的不删）。" else null
        tick++
    }
    note?.let { Hint(it) }
}
