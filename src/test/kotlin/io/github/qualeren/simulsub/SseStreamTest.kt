/*
 * Tests how SseStream reads a streamed chat-completion body of data: lines and how it turns the
 * outcome into a stop code, an error and the raw text.
 */
package io.github.qualeren.simulsub

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SseStreamTest {
    /**
     * Builds one data line with the given delta object and finish_reason, which is JSON null by
     * default.
     */
    private fun chunk(delta: String, finish: String = "null") = """data: {"choices":[{"delta":$delta,"finish_reason":$finish}]}"""
    private val done = "data: [DONE]"
    private val usage = """data: {"choices":[],"usage":{"prompt_tokens":7,"completion_tokens":3,"prompt_tokens_details":{"cached_tokens":5}}}"""

    @Test
    fun `parseStream joins every chunk's content and fails on an error, a malformed chunk or a missing DONE`() {
        val body = listOf(chunk("""{"content":"Hel"}"""), chunk("""{"reasoning_content":"hm","content":"lo"}""", "\"stop\""), usage, done)
        // Lines after [DONE] are ignored.
        val s = SseStream.parseStream((body + "data: ignored after DONE").joinToString("\n"))!!
        // "Hel" and "lo" join to Hello. The usage line gives 7, 3 and 5. A reasoning_content delta
        // sets thinking to true.
        assertEquals(listOf("Hello", "stop", 7, 3, 5, true), listOf(s.content, s.finish, s.promptTokens, s.outputTokens, s.cachedTokens, s.thinking))
        assertNull(SseStream.parseStream(body.dropLast(1).joinToString("\n")))
        // Each bad line, placed ahead of an otherwise valid body, makes the whole parse give null.
        for (bad in listOf("event: error", """data: {"error":{},"choices":[]}""", chunk("""{"content":5}"""), "data: {"))
            assertNull(SseStream.parseStream((listOf(bad) + body).joinToString("\n")), bad)
    }

    @Test
    fun `streamResult stops e on stop, l on length and f with a reason otherwise`() {
        fun result(status: Int, finish: String?, error: String? = null) = SseStream.streamResult(
            HttpResult(status, listOfNotNull(chunk("""{"content":"hi"}""", "\"$finish\""), done.takeIf { finish != null }).joinToString("\n"), 0, error),
            "req", null,
        ).let { "${it.stop} ${it.error} ${it.raw}" }
        assertEquals("e null hi", result(200, "stop"))
        assertEquals("l null hi", result(200, "length"))
        assertEquals("f finish_reason hi", result(200, "content_filter"))
        // With no finish, the helper writes no [DONE] line, so parsing fails and raw stays empty.
        assertEquals("f bad response ", result(200, null))
        assertEquals("f HTTP 500 ", result(500, "stop"))
        // An error on the HttpResult wins over a well-formed body with status 200.
        assertEquals("f cancelled ", result(200, "stop", "cancelled"))
    }
}
