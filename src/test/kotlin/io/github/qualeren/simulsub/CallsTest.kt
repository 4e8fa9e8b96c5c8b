/*
 * Tests the Calls HTTP poster against a TLS mock server whose dispatcher picks a behaviour by
 * path: a late header, a 429 with a late body, a throttled SSE stream, or a body of N 'a'
 * characters for "/N". Each Calls instance has its own deadline. The in-flight count read by
 * Calls.pendingNow is process-wide, so the busy test must cancel its slow calls and wait for the
 * count to fall. Helpers flatten a result into one string and drain the recorded request paths.
 */
package io.github.qualeren.simulsub

import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CallsTest {
    private val server = TestTls.server().apply {
        dispatcher = object : Dispatcher() {
            // An unmatched path is read as a body length; a non-number gives a one-character body.
            override fun dispatch(request: RecordedRequest): MockResponse = when (val p = request.path!!) {
                "/slow" -> MockResponse().setHeadersDelay(3, SECONDS)
                "/429" -> MockResponse().setResponseCode(429).setHeader("Retry-After", "7").setBody("x").setBodyDelay(2, SECONDS)
                // One 8-byte line every 600 ms: the content line arrives after 600 ms.
                "/stream" -> MockResponse().setBody("data: r\ndata: c\ndata: [DONE]\n").throttleBody(8, 600, MILLISECONDS)
                else -> MockResponse().setBody("a".repeat(p.removePrefix("/").toIntOrNull() ?: 1))
            }
        }
    }

    @AfterTest
    fun close() = server.shutdown()

    /**
     * Only the line "data: c" counts as content, and SseStream decides the end of the stream. By
     * default admit lets the call through and 429s are ignored.
     */
    private fun post(calls: Calls, path: String, firstMs: Long? = null, admit: () -> Boolean = { true }, on429: (String?) -> Unit = {}) =
        calls.post(server.url(path).toString(), "{}", emptyMap(), firstContentMs = firstMs, isContent = { it == "data: c" },
            isEnd = SseStream::isDone, on429 = on429, admit = admit)

    /**
     * Status, error, then Retry-After if present or else the body, so one string checks all four
     * fields.
     */
    private fun HttpResult.text() = "$status $error ${retryAfter ?: body}"

    /**
     * Collects every path recorded so far, stopping at the first 100 ms with no request.
     */
    private fun paths() = generateSequence { server.takeRequest(100, MILLISECONDS)?.path }.toList()

    /**
     * Polls every 5 ms for up to 5 s, then fails with timed out.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }

    @Test
    fun `the deadline ends a call, and a 429 whose body is late keeps its status and Retry-After`() {
        val calls = Calls(1_000)
        // The 3 s header delay outruns the 1 000 ms deadline, so the status stays 0 and the body
        // null.
        assertEquals("0 deadline 1000ms null", post(calls, "/slow").text())
        val heard = mutableListOf<String?>()
        // Headers arrive at once, so status 429 and Retry-After 7 survive and on429 hears "7",
        // even though the 2 s body delay hits the deadline.
        assertEquals("429 deadline 1000ms 7", post(calls, "/429", on429 = { heard += it }).text())
        assertEquals(listOf<String?>("7"), heard)
    }

    @Test
    fun `a stream without a content line within firstContentMs is cancelled as no content`() {
        val calls = Calls(3_000)
        // 200 ms ends before the content line, which arrives at 600 ms.
        assertEquals("0 no content in 200ms null", post(calls, "/stream", 200).text())
        // A 429 has no content line and its body is 2 s late, so the 1 000 ms limit ends it but
        // keeps the status and Retry-After.
        assertEquals("429 no content in 1000ms 7", post(calls, "/429", 1_000).text())
        val r = post(calls, "/stream", 2_000)
        assertEquals("200 null data: r\ndata: c\ndata: [DONE]\n", r.text())
        // The content line is the second 8-byte line, released about 600 ms in; the range allows
        // for scheduling slack.
        assertTrue(r.firstContentMs!! in 550..1_500)
    }

    @Test
    fun `a body over 64 KB is refused`() {
        val calls = Calls(5_000)
        // Exactly 65 536 bytes is accepted; one byte more fails.
        assertEquals(65536, post(calls, "/65536").body?.length)
        assertEquals("response over 65536 bytes", post(calls, "/65537").error)
    }

    @Test
    fun `cancel ends a waiting call and later posts return cancelled without a request`() {
        val calls = Calls(5_000)
        var r: HttpResult? = null
        val t = thread { r = post(calls, "/slow") }
        assertEquals("/slow", server.takeRequest(5, SECONDS)?.path)
        calls.cancel()
        t.join(2_000)
        assertEquals("cancelled", r?.error)
        // Cancel is lasting for this Calls: a later post fails without reaching the server.
        assertEquals("cancelled", post(calls, "/after").error)
        assertFalse("/after" in paths())
    }

    @Test
    fun `a post is not sent past eight in flight (busy) or through a shut admit gate (paused)`() {
        val slow = Calls(10_000)
        // Eight blocked calls fill the shared MAX_PENDING limit.
        repeat(8) { thread { post(slow, "/slow") } }
        until { Calls.pendingNow() == 8 }
        // A brand-new Calls instance is refused as well, which shows the limit is global.
        assertEquals("busy", post(Calls(5_000), "/busy").error)
        slow.cancel()
        until { Calls.pendingNow() < Calls.MAX_PENDING }
        // admit is consulted before sending, and false yields paused.
        assertEquals("paused", post(Calls(5_000), "/paused", admit = { false }).error)
        assertTrue(paths().none { it == "/busy" || it == "/paused" })
    }
}
