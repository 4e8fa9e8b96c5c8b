/*
 * Drives the update offer against a local https server whose release JSON carries the current
 * value of code. offerUpdate fills offered, which the composed dialog shows. 以后再说 only clears the
 * offer. 跳过这个版本 stores the code in prefs.skippedUpdate, so that code is not offered again. With
 * autoUpdate off nothing is offered, and a higher code is offered again. Finally, checkUpdate must
 * give Latest for code 0 and Failed once the server is down.
 */
package io.github.qualeren.simulsub

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

@OptIn(ExperimentalTestApi::class)
class UpdateTest {
    @Test
    fun `a newer release is offered until skipped, later offers it again, and up to date or failure offer nothing`() = runComposeUiTest {
        var code = 5
        val server = TestTls.server()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"code":$code,"name":"同传字幕 0.$code","notes":"改进"}""")
        }
        // Points the update check at the mock server.
        System.setProperty("simulsub.updateUrl", server.url("/release").toString())
        prefs.autoUpdate = true
        prefs.skippedUpdate = 0
        offered.value = null
        setContent { offered.value?.let { AutoUpdateCheckContent(it) } }
        // Runs the suspend offerUpdate to completion, then lets the dialog recompose.
        fun start() = runBlocking { offerUpdate() }.also { waitForIdle() }

        start()
        onNodeWithText("有新版本：同传字幕 0.5").assertExists()
        onNodeWithText("以后再说").performClick()
        assertNull(offered.value)
        start()
        onNodeWithText("跳过这个版本").performClick()
        assertEquals(5, prefs.skippedUpdate)
        start()
        assertNull(offered.value)
        code = 6
        prefs.autoUpdate = false
        start()
        assertNull(offered.value)
        prefs.autoUpdate = true
        start()
        assertEquals(6, offered.value?.code)

        code = 0
        assertIs<Update.Latest>(checkUpdate())
        server.shutdown()
        assertIs<Update.Failed>(checkUpdate())
    }
}
