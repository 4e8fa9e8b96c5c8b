/*
 * Starts the caption service on the sysaudio stub with a translator variant already stored, then
 * waits up to 30 s for the capture child to appear among this JVM's descendants. It then stops the
 * service and checks that the session is cleared, the running state is false and the child exits
 * within 10 s.
 */
package io.github.qualeren.simulsub

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class CaptionServiceStopTest {
    /**
     * Matches a descendant whose command line contains sysaudio; a process whose command line
     * can't be read counts as not matching.
     */
    private fun capture(): ProcessHandle? = ProcessHandle.current().descendants()
        .filter { "sysaudio" in it.info().commandLine().orElse("") }.findFirst().orElse(null)

    @Test
    fun `stop closes the session and ends the capture process`() {
        val url = TestTls.server().url("/v1").toString()
        prefs.saveByok(url, "m", null)
        // A known thinking-off variant, so the session goes straight to capture without a probe.
        prefs.setByokVariant(ByokTranslator.chatUrl(url).second!!, "m", "none")
        prefs.jevOn = false; prefs.jevCheck = false; prefs.keepLogs = false
        CaptionService.start(File("stubs/sysaudio"))
        val deadline = System.currentTimeMillis() + 30_000
        var p = capture()
        while (p == null && System.currentTimeMillis() < deadline) { Thread.sleep(100); p = capture() }
        assertNotNull(p, "sysaudio was started")
        CaptionService.stop()
        assertNull(CaptionService.current)
        assertFalse(CaptionService.runningState.value)
        p.onExit().get(10, TimeUnit.SECONDS)
        assertFalse(p.isAlive)
    }
}
