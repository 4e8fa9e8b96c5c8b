/*
 * Tests scene editing. A UI test creates a scene in Scenes, asks a local TLS mock LLM for terms
 * and saves the scene; unit tests cover Scene.edit, the round trip through Scene.store and
 * Scene.all, newTerms and appendTerms. The mock reads the request's system prompt to decide its
 * answer, so the generated terms follow the scene's own text and limits.
 */
package io.github.qualeren.simulsub

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
class ScenesTest {
    @Test
    fun `新建 a scene, 生成术语 from the LLM, 保存 chooses it and its summary counts the terms`() = runComposeUiTest {
        val server = TestTls.server()
        // Term requests get "word→译word" for each word of the scene's 说明, minus the terms it
        // already has and up to the asked count; any other request (the probe) gets "好".
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The first message is taken as the system prompt.
                val system = JSONObject(request.body.readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content")
                // The asked count comes from 最多 N 条, or 0 when the prompt has none.
                val max = Regex("最多 (\\d+) 条").find(system)?.groupValues?.get(1)?.toInt() ?: 0
                // Without the 不要重复： marker, this gives a list holding one empty string, which
                // removes none of the words.
                val have = system.substringAfter("不要重复：", "").split("、")
                val text = if ("整理术语表" !in system) "好" else system.substringAfter("说明：").substringBefore("\n")
                    .split(" ").filter { it !in have }.take(max).joinToString("\n") { "$it→译$it" }
                // One streamed chunk with finish_reason stop, followed by the [DONE] line.
                val chunk = JSONObject().put("choices", listOf(mapOf("delta" to mapOf("content" to text), "finish_reason" to "stop")))
                return MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: $chunk\n\ndata: [DONE]\n\n")
            }
        }
        val url = server.url("/v1").toString()
        // chatUrl returns a pair whose second part is the chat endpoint, and the test expects that
        // part to be non-null for this address.
        val chat = ByokTranslator.chatUrl(url).second!!
        prefs.saveByok(url, "m", null)
        prefs.setByokVariant(chat, "m", null)
        prefs.sourceLang = Lang.EN
        prefs.targetLang = Target.ZH
        // No saved custom scenes and the GENERAL preset chosen, so afterwards the list holds only
        // the presets and the new scene.
        prefs.scenes = emptyList()
        prefs.scene = Scene.GENERAL
        setContent { Scenes() }
        onNodeWithText("新建").performClick()
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Space")
        // The fields are the name, 说明, one term's source and target, and the term count, which is
        // replaced with 2.
        fields[1].performTextInput("rocket orbit moon station")
        fields[2].performTextInput("orbit")
        fields[3].performTextInput("轨道")
        fields[4].performTextReplacement("2")
        // The 说明 words are rocket, orbit, moon and station; orbit is already a term, and a count
        // of 2 leaves rocket and moon.
        onNodeWithText("生成术语").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("加了 2 条术语").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("保存").performClick()
        // One typed term plus two generated terms make 3.
        onNodeWithText("背景说明和 3 条术语会在翻译时一起交给 LLM。").assertExists()
        assertEquals(listOf("orbit" to "轨道", "rocket" to "译rocket", "moon" to "译moon"), prefs.scene.terms)
        // The new scene comes after the two presets.
        assertEquals(listOf("通用", "B站 VTuber 直播", "Space"), prefs.scenes.map { it.label })
        // The probe's finding is remembered for this address and model.
        assertEquals("thinking", prefs.byokVariant(chat, "m"))
        server.shutdown()
    }

    @Test
    fun `Scene edit tidies a good scene and rejects bad ones with the row number`() {
        val ok = Scene.edit("a", "  my   show ", "  ", listOf("" to "", " x " to " y "), Target.ZH)
        // The blank row is dropped, the label is trimmed and its inner spaces collapsed, the blank
        // background becomes null, and the term is trimmed.
        assertEquals(Scene("a", "my show", null, listOf("x" to "y")) to null, ok)
        fun err(label: String, terms: List<Pair<String, String>>) = Scene.edit("a", label, "", terms, Target.ZH).second
        assertEquals("名字不能空着", err(" ", emptyList()))
        assertEquals("名字最多 20 个字", err("x".repeat(21), emptyList()))
        // Row numbers count every row as typed, blank rows included: the blank first row is
        // skipped but still makes the x row number 2.
        assertEquals("第 2 条术语没写译文", err("s", listOf("" to "", "x" to " ")))
        assertEquals("第 1 条术语没写原文", err("s", listOf("" to "y")))
        assertEquals("第 1 条术语里不要写「→」，左右分开填就行", err("s", listOf("a→b" to "c")))
        // 201 rows, one past the limit of 200.
        assertEquals("术语最多 200 条", err("s", (0..200).map { "w$it" to "t" }))
    }

    @Test
    fun `store keeps only changed scenes and all reads them back after the presets`() {
        val mine = Scene("u1", "Mine", "bg", listOf("a" to "b"), Target.of(Lang.JA))
        val vt = Scene.VTUBER.copy(terms = listOf("x" to "y"))
        val scenes = listOf(Scene.GENERAL, vt, mine)
        val json = Scene.store(scenes)
        // GENERAL is left out because it is unchanged, while the edited VTUBER preset and the
        // custom u1 are written.
        assertEquals(listOf("VTUBER", "u1"), Regex("\"id\":\"(\\w+)\"").findAll(json).map { it.groupValues[1] }.toList())
        assertEquals(scenes, Scene.all(json))
        // An entry that fails edit, or repeats an id, is skipped; text that is not JSON reads as none.
        val bad = """[{"id":"u2","label":"","background":"","termsLang":"zh","terms":[]},""" + json.drop(1)
        // The array holds the bad u2 entry, then VTUBER and u1 twice; the bad entry and the
        // repeats are skipped.
        assertEquals(scenes, Scene.all(bad.dropLast(1) + "," + json.drop(1)))
        assertEquals(Scene.DEFAULTS, Scene.all("oops"))
    }

    @Test
    fun `newTerms keeps well-formed new terms up to max and appendTerms stops at 200 rows`() {
        val answer = "<think>a→b</think>\n1. 星→star\n- old→x\n星→again\nno arrow\nk→v→w\n${"L".repeat(41)}→x\n月 = moon\n火→fire"
        // Only the numbered 星→star and the line 月 = moon get through. The think block, the
        // existing old, the repeated 星, the line without a separator, the double arrow and the
        // 41-character source are left out, and the max of 2 stops the list before 火→fire.
        assertEquals(listOf("星" to "star", "月" to "moon"), newTerms(answer, setOf("old"), 2))
        val full = (1..199).map { "w$it" to "t" } + ("" to "")
        // full holds 199 filled rows plus a trailing blank row. w1 repeats an existing source;
        // n1→a is taken and brings the filled rows to 200, and nothing after it is added.
        val (rows, added) = appendTerms(full, listOf("w1" to "dup", "n1" to "a", "n1" to "b", "n2" to "c"))
        assertEquals(1, added)
        assertEquals(full + ("n1" to "a"), rows)
    }
}
