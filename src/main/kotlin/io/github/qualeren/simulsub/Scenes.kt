/*
 * Shows the scene picker or, while a draft exists, an editor over that draft in its place. Scenes
 * keeps a nullable SceneDraft in remembered state: the edit and new buttons set it, which routes
 * composition to SceneEditor, and the editor's close callback sets it back to null. The editor
 * changes the draft's fields directly, runs term generation on the IO dispatcher in a coroutine
 * tied to the composition, and reports outcomes through d.status. Scene changes reach prefs.scenes
 * only through 保存 or a confirmed drop, each of which then closes the editor.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 内容类型：选一个场景，下面是它的说明；「编辑」「新建」换成场景编辑器。 */
@Composable
fun Scenes() {
    var draft by remember { mutableStateOf<SceneDraft?>(null) }
    // The early return means the picker is not composed at all while a draft is open; close()
    // clears draft and the picker comes back on the next recomposition.
    draft?.let { d -> return SceneEditor(d) { draft = null } }
    val all = prefs.scenes
    val now = prefs.scene
    Column {
        // If the current scene's id is not in the list, indexOfFirst gives -1 and Dropdown shows
        // empty text instead of failing.
        Dropdown(all.map { it.label }, all.indexOfFirst { it.id == now.id }) { prefs.scene = all[it] }
        Hint(now.summary(prefs.targetLang))
        Row {
            // A draft built from the current scene keeps its id, so saving replaces it;
            // SceneDraft(null) has no old scene, so saving mints a new UUID and no drop button
            // appears.
            TextBtn("编辑") { draft = SceneDraft(now) }
            TextBtn("新建") { draft = SceneDraft(null) }
        }
    }
}

@Composable
private fun SceneEditor(d: SceneDraft, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A custom terms language is kept among the choices even though it is not a preset.
    val langs = remember(d) { (Target.PRESETS + d.termsLang).distinct() }
    val old = d.old
    Column {
        Label("名字")
        Field(d.label, { d.label = it })
        Label("背景说明")
        Field(d.background, { d.background = it }, "这是什么内容、谁在说话，翻译时会交给 LLM", singleLine = false)
        Label("术语")
        // Rows are addressed by index: each edit builds a new list and assigns it to d.terms, and
        // deleting row i shifts every later row up by one.
        d.terms.forEachIndexed { i, (src, dst) ->
            Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Field(src, { v -> d.terms = d.terms.mapIndexed { j, p -> if (j == i) v to p.second else p } }, "原文") }
                Text(" → ", color = c.muted, fontSize = 14.sp)
                Box(Modifier.weight(1f)) { Field(dst, { v -> d.terms = d.terms.mapIndexed { j, p -> if (j == i) p.first to v else p } }, "译文") }
                TextBtn("删") { d.terms = d.terms.filterIndexed { j, _ -> j != i } }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextBtn("加一条") { d.terms = d.terms + ("" to "") }
            Grow()
            // Only digits are kept, at most three, so "12a45" becomes "124"; the upper bound is
            // applied only when generating.
            Box(Modifier.width(64.dp)) { Field(d.count, { v -> d.count = v.filter(Char::isDigit).take(3) }) }
            TextBtn("生成术语", enabled = !d.generating) {
                // Generation needs a configured service whose model id is non-empty; otherwise
                // only a status message is set.
                val service = prefs.byokService()?.takeIf { it.model.isNotEmpty() }
                if (service == null) {
                    d.status = "还没填 LLM API：请先在「设置 › 翻译」里填好地址和模型 ID。"
                    return@TextBtn
                }
                // The field shows the count actually asked for.
                val n = (d.count.toIntOrNull() ?: 0).coerceIn(1, MAX_GENERATE).also { d.count = "$it" }
                // generating disables the button until the coroutine clears it, so one request
                // runs per draft at a time.
                d.generating = true
                d.status = "正在生成术语…"
                scope.launch {
                    // The existing source terms go with the request. A null result means failure
                    // and its paired message becomes the status, while the remember callback
                    // stores the variant for this url and model.
                    val (got, err) = withContext(Dispatchers.IO) {
                        generateTerms(service, prefs.byokVariant(service.url, service.model),
                            remember = { prefs.setByokVariant(service.url, service.model, it) },
                            d.label, d.background, Scene.sources(d.terms), n, prefs.sourceLang, d.termsLang)
                    }
                    if (got == null) d.status = err
                    else appendTerms(d.terms, got).let { (rows, added) -> d.terms = rows; d.status = "加了 $added 条术语" }
                    d.generating = false
                }
            }
        }
        Label("术语的语言")
        // termsLang is always among langs because it was added to the presets above, so indexOf
        // never misses here.
        Dropdown(langs.map { it.zh }, langs.indexOf(d.termsLang)) { d.termsLang = langs[it] }
        d.status?.let { Hint(it) }
        // 删除 one's own scene, or 恢复预置 for an edited preset: both drop the stored scene, and
        // Scene.all puts the shipped preset back in a preset's place.
        val drop = if (old == null || old.shipped) null else if (old.builtin) "恢复预置" else "删除"
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The confirm row replaces the normal buttons; it shows only for a stored, droppable
            // scene after its drop button was pressed.
            if (d.confirm && old != null && drop != null) {
                Text("确定要${drop}「${old.label}」吗？", color = c.text, fontSize = 14.sp)
                Grow()
                TextBtn("取消") { d.confirm = false }
                // Removes every scene with this id and closes, leaving the other scenes in their
                // order.
                Btn(drop, primary = true) { prefs.scenes = prefs.scenes.filterNot { it.id == old.id }; close() }
            } else {
                drop?.let { TextBtn(it) { d.confirm = true } }
                Grow()
                TextBtn("取消", onClick = close)
                Btn("保存", primary = true) {
                    val all = prefs.scenes
                    // Scene.edit builds and checks the scene; on failure s is null, err becomes
                    // the status and the editor stays open.
                    val (s, err) = Scene.edit(old?.id ?: UUID.randomUUID().toString(), d.label, d.background, d.terms, d.termsLang)
                    if (s == null) d.status = err
                    else {
                        // An existing id is replaced in place, keeping the list order; a new one
                        // is appended. The saved scene then becomes the current one.
                        prefs.scenes = if (all.any { it.id == s.id }) all.map { if (it.id == s.id) s else it } else all + s
                        prefs.scene = s
                        close()
                    }
                }
            }
        }
    }
}
