/*
 * Compose UI tests that type into and click the settings composables, then read the shared prefs
 * object to see what they stored. The first test points the connection probe at a local TLS mock
 * server from TestTls, which answers like a streaming chat endpoint; the other tests need no
 * network. Each test writes the prefs it relies on before setContent, because the composables
 * start from those values. Text fields are picked by their position among the nodes that accept
 * text, so the indices follow the order in which the panel lays out its fields.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
class MtSettingsTest {
    @Test
    fun `测试连接 finds the working variant with the typed key, 保存 stores it, 清除 key clears it`() = runComposeUiTest {
        val server = TestTls.server()
        // Wants the key, and understands only the third thinking-off spelling.
        server.dispatcher = object : Dispatcher() {
            // The key is checked first: a request with a wrong or missing bearer key gets 401
            // before its body is read, so the probe without a key fails as a key problem.
            override fun dispatch(request: RecordedRequest) = when {
                request.getHeader("Authorization") != "Bearer sk-1" -> MockResponse().setResponseCode(401)
                // optBoolean falls back to true, so a body that leaves out enable_thinking is
                // treated like one that turns it on and also gets 400; only an explicit false
                // reaches the streamed answer.
                JSONObject(request.body.readUtf8()).optBoolean("enable_thinking", true) -> MockResponse().setResponseCode(400)
                else -> MockResponse().setBody("data: {\"choices\":[{\"delta\":{\"content\":\"你好\"},\"finish_reason\":\"stop\"}]}\n\ndata: [DONE]\n\n")
            }
        }
        // Empty address, model and key leave the panel's fields empty for typing, and the call has
        // to report success.
        assertTrue(prefs.saveByok("", "", ""))
        val url = "https://localhost:${server.port}/v1"
        val chat = "$url/chat/completions"
        // Clearing the variant for this endpoint and model makes the later assertNull show that a
        // failed probe stores none.
        prefs.setByokVariant(chat, "m", null)
        setContent { Column { ByokSettings() } }
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput(url)
        fields[1].performTextInput("m")
        // Clicks the probe button, then waits up to 10 s for any node whose text contains the
        // expected message, because the probe answers asynchronously.
        fun probe(shows: String) {
            onNodeWithText("测试连接").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(shows, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        probe("连接失败：key 不对")
        assertNull(prefs.byokVariant(chat, "m"))
        fields[2].performTextInput("sk-1")
        probe("连接成功")
        assertEquals("enable", prefs.byokVariant(chat, "m"))
        onNodeWithText("保存").performClick()
        assertEquals(url to "m", prefs.byokUrl to prefs.byokModel)
        assertEquals("sk-1", prefs.byokKey)
        onNodeWithText("API Key：已保存（…sk-1）").assertExists()
        // The key is checked only after the following 保存, so clearing it is verified together with
        // a save.
        onNodeWithText("清除 key").performClick()
        onNodeWithText("保存").performClick()
        assertNull(prefs.byokKey)
        server.shutdown()
    }

    @Test
    fun `a bad address or a reserved header shows its reason and saves nothing`() = runComposeUiTest {
        assertTrue(prefs.saveByok("https://a.example/v1", "m", ""))
        // This snapshot is compared at the end to show that neither rejected save changed the
        // stored service.
        val saved = prefs.byokService()
        setContent { Column { ByokSettings() } }
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextClearance()
        fields[0].performTextInput("http://b.example/v1")
        onNodeWithText("保存").performClick()
        onNodeWithText("地址要以 https:// 开头").assertExists()
        fields[0].performTextClearance()
        fields[0].performTextInput("https://b.example/v1")
        // Opening the advanced section adds more text fields; the fifth field takes the header
        // name.
        onNodeWithText("高级设置 ▸").performClick()
        onAllNodes(hasSetTextAction())[4].performTextInput("Authorization")
        onNodeWithText("保存").performClick()
        onNodeWithText("Authorization 由 API Key 自动生成，不能在这里填").assertExists()
        assertEquals(saved, prefs.byokService())
    }

    @Test
    fun `原文语言 and 翻成 write the prefs, a custom name only within its limit`() = runComposeUiTest {
        prefs.sourceLang = Lang.JA
        prefs.targetLang = Target.ZH
        setContent { Column { Languages() } }
        // 英语 matches more than one node; the assertion shows that the first match is the one that
        // sets the source language.
        onAllNodesWithText("英语")[0].performClick()
        assertEquals(Lang.EN, prefs.sourceLang)
        onNodeWithText("自动识别").performClick()
        assertNull(prefs.sourceLang)
        onNodeWithText("其他").performClick()
        // One character over Target.MAX_NAME is refused with a message, and the target stays as it
        // was.
        onNode(hasSetTextAction()).performTextInput("x".repeat(Target.MAX_NAME + 1))
        onNodeWithText("确定").performClick()
        onNodeWithText("名字要填，最多 ${Target.MAX_NAME} 个字").assertExists()
        assertEquals(Target.ZH, prefs.targetLang)
        onNode(hasSetTextAction()).performTextClearance()
        // Leading and trailing spaces are trimmed and the inner double space collapses to one,
        // which gives a custom target with a null language and the name Old Norse.
        onNode(hasSetTextAction()).performTextInput(" Old  Norse ")
        onNodeWithText("确定").performClick()
        assertEquals(Target(null, "Old Norse"), prefs.targetLang)
    }

    @Test
    fun `the dedupe switch turns dedupeJoin on`() = runComposeUiTest {
        prefs.dedupeJoin = false
        setContent { Column { DedupeSwitch() } }
        onNode(isToggleable()).performClick()
        assertEquals(true, prefs.dedupeJoin)
    }
}
