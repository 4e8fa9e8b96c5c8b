/*
 * Exercises the key-based chat translator against a local TLS mock server that replays queued
 * server-sent-event chunks or bare status codes. A shared translator is built with a model, a key
 * and one extra header, so tests can check that both values are scrubbed from the output. Each
 * test enqueues replies in the order the translator will send requests, and the server is shut
 * down after each test.
 */
package io.github.qualeren.simulsub

import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class ByokTranslatorTest {
    private val server = TestTls.server()
    private val mt = ByokTranslator(
        ByokService(server.url("/v1/chat/completions").toString(), "m", "sk-secret", headers = listOf("X-T" to "hdrval")), "sys", null)

    @AfterTest
    fun close() = server.shutdown()

    /**
     * Builds one SSE event in the streaming chat-completion shape; finish_reason is encoded as
     * null unless given.
     */
    private fun chunk(c: String, finish: String? = null) =
        "data: " + Json.encode(mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to c), "finish_reason" to finish)))) + "\n\n"

    // A streamed answer in pieces; the last piece carries the finish reason.
    private fun sse(vararg pieces: String, finish: String = "stop") = server.enqueue(MockResponse().setBody(
        pieces.mapIndexed { i, c -> chunk(c, finish.takeIf { i == pieces.lastIndex }) }.joinToString("") + "data: [DONE]\n\n"))

    /**
     * A reply with only a status and an empty body, used for the error paths.
     */
    private fun status(code: Int) = server.enqueue(MockResponse().setResponseCode(code))

    @Test
    fun `a translation drops think blocks and the key and header values it spells out, and an unclosed think block fails`() {
        // Removing the header value joins "sk-sec" and "ret" into the key, which must go too.
        sse("<think>plan</think>sk-sec", "hdrvalret Hello")
        // A stop finish after a closed think block gives stop code 'e' with thinking set, and raw
        // keeps only the trimmed answer.
        val r = mt.translate("a")!!
        assertEquals(listOf("Hello", 'e', true), listOf(r.raw, r.stop, r.thinking))
        sse("<think>still thinking", finish = "length")
        // A length finish while still inside think yields an empty raw, stop code 'f' and an error
        // naming the unfinished thinking.
        val open = mt.translate("b")!!
        assertEquals(listOf("", 'f', "unfinished thinking"), listOf(open.raw, open.stop, open.error))
    }

    @Test
    fun `reasoning streamed within firstContentMs is not the first content`() {
        // The think chunk's byte length is the throttle size, so that chunk goes out at once and
        // the content chunk waits two seconds.
        val think = chunk("<think>long")
        // A queued reply would throttle the request body too; a dispatcher's reply throttles only itself.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(think + chunk("</think>Hi", "stop") + "data: [DONE]\n\n").throttleBody(think.length.toLong(), 2, SECONDS)
        }
        // Empty key and a 1 000 ms first-content limit, which the 2 s gap exceeds, so streamed
        // reasoning alone must not count as content.
        val quick = ByokTranslator(ByokService(server.url("/v1/chat/completions").toString(), "m", ""), "sys", null, firstContentMs = 1_000)
        assertEquals("no content in 1000ms", quick.translate("a")!!.error)
    }

    @Test
    fun `the probe tries the variants in order up to a clean answer, stops at a key error, and is exhausted only when one ended`() {
        // The first variant gets 400, the second gets an answer that still thinks, and the third
        // gets a clean answer, so the probe returns the third variant, named enable.
        status(400)
        sse("<think>x</think>你好")
        sse("你好")
        val steps = mutableListOf<ByokTranslator.Step>()
        assertEquals("enable", mt.probe(steps)?.name)
        val base = setOf("model", "messages", "temperature", "max_tokens", "stream", "stream_options")
        // Each of the three request bodies, minus the common fields, shows the one field its
        // variant adds, in the order the variants were tried.
        val sent = List(3) { (Json.parse(server.takeRequest().body.readUtf8()) as Map<*, *>).keys - base }
        assertEquals(listOf(setOf("thinking"), setOf("chat_template_kwargs"), setOf("enable_thinking")), sent)
        steps.clear()
        status(401)
        // A 401 ends the probe after a single step, with no variant returned.
        assertNull(mt.probe(steps))
        assertEquals(1, steps.size)
        assertEquals("key 不对、没填或没有权限（HTTP 401）", ByokTranslator.why(steps[0].result))
        steps.clear()
        // Six queued replies with no clean answer, but one stream reached its end, so exhausted
        // reports true.
        repeat(5) { status(422) }
        sse("<think>x</think>你好")
        assertNull(mt.probe(steps))
        assertTrue(mt.exhausted(steps))
        steps.clear()
        // Six 400s: no attempt finished a stream, so the variants do not count as exhausted.
        repeat(6) { status(400) }
        assertNull(mt.probe(steps))
        assertFalse(mt.exhausted(steps))
    }

    @Test
    fun `why says what went wrong in the user's terms`() {
        // Only http and error feed why here; raw is empty and the stop code is 'f'.
        fun why(http: Int, error: String) = ByokTranslator.why(MtResult("", 'f', null, null, http = http, error = error))
        assertEquals("地址或模型 ID 不对（HTTP 404）", why(404, "HTTP 404"))
        assertEquals("服务返回错误（HTTP 500）", why(500, "HTTP 500"))
        // A deadline error is reported in seconds: 8000 ms becomes 8.
        assertEquals("8 秒内没有翻完", why(0, "deadline 8000ms"))
        assertEquals("回复的格式不对，可能不是 OpenAI 兼容的流式接口", why(200, "finish_reason"))
        assertEquals("找不到这个域名", why(0, "java.net.UnknownHostException"))
        assertEquals("连不上（ConnectException）", why(0, "java.net.ConnectException"))
    }
}
