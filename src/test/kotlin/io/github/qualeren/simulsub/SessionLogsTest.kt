/*
 * Checks the session-log feature through its page and through SessionLog directly. The Compose
 * test turns logging on with the page's toggle and runs a capture that ends at once, with the
 * translator pointed at a local https server. It then expects one log that opens with
 * session_start and closes with session_end, listed on the page as complete and removed by its
 * delete button. The file-level test shows that a log is written as a .part file that delete
 * refuses, and that close renames it to .jsonl without overwriting a file already there.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
class SessionLogsTest {
    @Test
    fun `记录每次使用 makes a session leave a complete log that 记录 lists and 删除 removes`() = runComposeUiTest {
        val server = TestTls.server()
        // keepLogs starts false, so the toggle click below turns logging on for this session.
        prefs.keepLogs = false
        prefs.jevOn = false
        prefs.jevCheck = false
        // Points the translator at the mock server.
        prefs.byokUrl = server.url("/v1").toString()
        prefs.byokModel = "m"
        // A known thinking-off variant spares the probe: this session asks the service nothing.
        prefs.byokService()!!.let { prefs.setByokVariant(it.url, it.model, "thinking") }
        // Clears earlier logs so that single() below sees only this session's log.
        SessionLog.deleteAll(dataDir)
        setContent { Column { SessionLogs() } }
        onNode(isToggleable()).performClick()
        // Capture that ends at once: the session starts, loses its sound and ends.
        CaptionService.start(File("/bin/true"))
        try {
            waitUntil(timeoutMillis = 60_000) { CaptionService.current?.ended == true }
        } finally {
            CaptionService.stop()
            server.shutdown()
            // Resets the preference so later tests in the same JVM run without logging, whatever
            // the toggle left.
            prefs.keepLogs = false
        }
        val log = SessionLog.list(dataDir).single()
        // Each line of a log is one JSON object, with its event name under "ev".
        val events = log.readLines().map { JSONObject(it).getString("ev") }
        assertEquals(listOf("session_start", "session_end"), listOf(events.first(), events.last()))
        // The page lists the folder again each second.
        mainClock.advanceTimeBy(1_000)
        onNodeWithText(log.name).assertExists()
        onNodeWithText("完整", substring = true).assertExists()
        onNodeWithText("删除").performClick()
        onNodeWithText("还没有记录。").assertExists()
        assertFalse(log.exists())
    }

    @Test
    fun `a log is a part file kept from deletion while written, then a jsonl under a name of its own`() {
        val root = Files.createTempDirectory("simulsub-logs").toFile()
        val dir = SessionLog.dir(root)
        val a = SessionLog(dir)
        val b = SessionLog(dir)
        // Two logs opened back to back still get distinct files; the optional -number suffix in
        // the pattern allows for that.
        assertNotEquals(a.file, b.file)
        assertTrue(a.file.name.matches(Regex("""session-\d{8}-\d{6}(-\d+)?\.jsonl\.part""")))
        assertFalse(SessionLog.complete(a.file))
        // Deleting a log that is still being written is refused.
        assertFalse(SessionLog.delete(a.file))
        assertEquals(2, SessionLog.deleteAll(root))
        // A .jsonl already under a's name stays; a's log takes the next free one.
        val taken = File(dir, a.file.name.removeSuffix(".part")).apply { writeText("other\n") }
        a.write(mapOf("ev" to "x"))
        assertTrue(a.close())
        assertTrue(b.close())
        // Example: with session-A.jsonl taken, a's log closes as session-A-x1.jsonl.
        assertEquals(taken.name.replace(".jsonl", "-x1.jsonl"), a.file.name)
        assertEquals("other\n", taken.readText())
        assertEquals("x", JSONObject(a.file.readText()).getString("ev"))
        assertTrue(SessionLog.complete(a.file))
        // With its modification time at the epoch, taken is the oldest file, so list must put it
        // last.
        taken.setLastModified(0)
        assertEquals(taken, SessionLog.list(root).last())
        // A log that failed is left as a .part no session holds: deletable.
        var why: String? = null
        // The open function throws at once; its message reaches onFail and close reports false.
        val bad = SessionLog(dir, open = { throw IOException("disk full") }, onFail = { why = it })
        assertFalse(bad.close())
        assertEquals("disk full", why)
        assertEquals(0, SessionLog.deleteAll(root))
        assertEquals(emptyList(), SessionLog.list(root))
    }
}
