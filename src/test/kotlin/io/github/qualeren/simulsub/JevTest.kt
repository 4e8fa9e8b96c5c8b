package io.github.qualeren.simulsub

import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.mockwebserver.MockResponse

class JevTest {
    private val server = TestTls.server()
    // Limits are shared per url and key for the whole JVM, so each test uses its own key.
    private val key = "k${System.nanoTime()}"
    /**
     * Monotonic time for every Jev in this class; tests move it forward to end a pause.
     */
    private var now = 1_000_000L
    private val date = "Tue, 15 Jan 2030 10:00:00 GMT"
    private val dateMs = Instant.parse("2030-01-15T10:00:00Z").toEpochMilli()

    // The wall clock stands 30 s before [date].
    private fun jev(k: String = key) =
        Jev(JevProvider.OFFICIAL, k, url = server.url("/v1/systemone").toString(), clock = { now }, wall = { dateMs - 30_000 })

    private fun reply(x: String) = server.enqueue(MockResponse().setBody("""{"answers":{"x":$x}}"""))
    private fun tooMany(retryAfter: String) = server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", retryAfter))

    @AfterTest
    fun close() = server.shutdown()

    @Test
    fun `Retry-After is read as seconds or as any of the three HTTP date forms`() {
        // Reference time equal to the instant the three date strings below name.
        val at = Instant.parse("1994-11-06T08:49:37Z").toEpochMilli()
        // Digits are trimmed, and a number too large for a Long saturates at Long.MAX_VALUE.
        assertEquals(120L, Jev.retrySeconds(" 120 ", at))
        assertEquals(Long.MAX_VALUE, Jev.retrySeconds("99999999999999999999", at))
        for (d in listOf("Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94 08:49:37 GMT", "Sun Nov  6 08:49:37 1994"))
            // Read 1.5 s before the date, the wait is 2 s, so partial seconds round up.
            assertEquals(2L, Jev.retrySeconds(d, at - 1_500), d)
        // A two-digit year lies at most 50 years ahead: read in 2025, "94" is 1994, a past date.
        assertEquals(0L, Jev.retrySeconds("Sunday, 06-Nov-94 08:49:37 GMT", Instant.parse("2025-01-01T00:00:00Z").toEpochMilli()))
        // A wrong weekday, a single-digit day in the comma form, and free text all give null.
        for (bad in listOf("Monday, 06-Nov-94 08:49:37 GMT", "Mon Nov  6 08:49:37 1994", "Sun, 6 Nov 1994 08:49:37 GMT", "soon"))
            assertNull(Jev.retrySeconds(bad, at), bad)
    }

    @Test
    fun `a 429 pauses every Jev with the same url and key until its Retry-After passes`() {
        val a = jev()
        val b = jev()
        tooMany("120")
        val first = a.unfinished("x")
        assertEquals(429, first.status)
        // The pause is keyed by url and key, so b sees the pause from a's 429, lasting now + 120
        // s.
        assertEquals(now + 120_000, b.paused()?.untilMs)
        assertTrue(b.limitedAfter(first.gen))
        // A paused Jev fails with paused and sends nothing, so requestCount stays 1.
        assertEquals("paused", b.unfinished("x").error)
        assertNull(jev("other$key").paused())
        assertEquals(1, server.requestCount)
        // Moving the clock to the end of the pause lifts it for both instances.
        now += 120_000
        assertNull(a.paused())
        reply("""{"noul":0.5}""")
        val ok = b.unfinished("x")
        assertEquals(0.5, ok.noul)
        // A success newer than the limit clears limitedAfter.
        assertFalse(a.limitedAfter(ok.gen))
        // An HTTP date is counted from the wall clock, 30 s before it.
        tooMany(date)
        a.unfinished("x")
        // untilMs is 30 s on the monotonic clock, the gap between the wall clock and the date;
        // resumeAt keeps the wall-clock date.
        assertEquals(listOf(now + 30_000, dateMs), a.paused()?.let { listOf(it.untilMs, it.resumeAt) })
    }

    @Test
    fun `an answer out of range or with an unknown choice is unusable, and the response never shows the key`() {
        val j = jev()
        // noul must be an in-range number: 1.5 and a string both leave answer null, and error
        // reports the HTTP status.
        for (x in listOf("""{"noul":1.5}""", """{"noul":"0.5"}""")) {
            reply(x)
            assertEquals(null to "HTTP 200", j.unfinished("x").let { it.answer to it.error })
        }
        // An unknown choice, or a confidence above 1, leaves no answer.
        for (x in listOf("""{"choice":"bogus","confidence":0.9}""", """{"choice":"ok","confidence":1.2}""")) {
            reply(x)
            assertNull(j.mistranslation("a", "b").answer)
        }
        // The reply echoes the key, and the stored response must show it masked as ***.
        reply("""{"choice":"ok","confidence":0.9,"echo":"$key"}""")
        val ok = j.mistranslation("a", "b")
        assertEquals("ok" to null, ok.choice to ok.error)
        assertTrue(key !in ok.response!! && "***" in ok.response!!)
    }

    @Test
    fun `redact hides the secret also in JSON escapes, and only Zen's FreeUsageLimitError is a free limit`() {
        assertEquals("""{"a":"***","b":"***","c":"***"}""", Jev.redact("""{"a":"k/y","b":"\u006b\/y","c":"k\u002Fy"}""", "k/y"))
        // An empty key leaves the text unchanged.
        assertEquals("x", Jev.redact("x", ""))
        val free = """{"error":{"type":"FreeUsageLimitError"}}"""
        assertTrue(Jev.isZenFreeLimit(JevProvider.ZEN, free))
        assertFalse(Jev.isZenFreeLimit(JevProvider.OFFICIAL, free))
        assertFalse(Jev.isZenFreeLimit(JevProvider.ZEN, """{"error":{"type":"RateLimitError"}}"""))
        // A body that isn't JSON is not a free limit.
        assertFalse(Jev.isZenFreeLimit(JevProvider.ZEN, "not json"))
    }
}
