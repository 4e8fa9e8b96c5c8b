/*
 * End-to-end tests of the caption service and its Pipeline, with one TLS mock server standing in
 * for both the LLM chat endpoint and the Jev judge. Two tests start the full service on the
 * sysaudio stub: they set the global prefs first, poll the overlay's diagnostic and lines, and
 * stop the service in finally. The other two build a Pipeline directly with a fake Asr that maps
 * sample arrays to text, feed it AsrJob values, and read Captions from a blocking queue. Waits are
 * measured with monoMs.
 */
package io.github.qualeren.simulsub

import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class LiveCaptionsTest {
    /**
     * The LLM service and the Jev judge, replying from each request. A translation is 译： plus the
     * 【当前句】 text (重译： when a 【注意】 asks for a fix), streamed after some reasoning unless the
     * body turns thinking off with enable_thinking. The judge holds text that ends on "and" and finds
     * every translation it checks a confident negation mistake.
     */
    private val server = TestTls.server().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each request body is parsed as JSON, and the path decides between the judge and
                // the translator.
                val body = JSONObject(request.body.readUtf8())
                if (request.path!!.endsWith("/systemone")) {
                    // A non-empty current text makes this an unfinished-sentence query; an empty
                    // one makes it a translation check.
                    val current = body.getJSONObject("state").optString("current", "")
                    val x = if (current.isEmpty()) JSONObject().put("choice", "negation").put("confidence", 0.9)
                        else JSONObject().put("noul", if (current.endsWith(" and")) 0.9 else 0.1)
                    return MockResponse().setBody(JSONObject().put("answers", JSONObject().put("x", x)).toString())
                }
                // The second message is the user prompt; the sentence is cut from after its 当前句
                // header up to the next blank line.
                val user = body.getJSONArray("messages").getJSONObject(1).getString("content")
                val text = user.substringAfter("【当前句】\n").substringBefore("\n\n")
                val reply = (if ("【注意】" in user) "重译：" else "译：") + text
                fun data(delta: JSONObject, finish: String? = null) = "data: " + JSONObject().put("choices",
                    listOf(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL))) + "\n\n"
                // Reasoning is sent unless the body sets enable_thinking to false, so only that
                // probe variant gets a clean answer.
                val think = if (body.optBoolean("enable_thinking", true)) data(JSONObject().put("reasoning_content", "hm")) else ""
                // The SSE reply is an optional reasoning chunk, the content chunk, an empty delta
                // with stop, then the done marker.
                return MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody(think + data(JSONObject().put("content", reply)) + data(JSONObject(), "stop") + "data: [DONE]\n\n")
            }
        }
    }

    @AfterTest fun close() = server.shutdown()

    @Test
    fun `开始字幕 turns the sysaudio stream into translated finals on the overlay and reports the end of the audio`() {
        val url = server.url("/v1").toString()
        val chat = ByokTranslator.chatUrl(url).second!!
        // Settings live in global prefs and are set before start; storing a null variant makes the
        // first use run the probe.
        prefs.byokUrl = url
        prefs.byokModel = "m"
        prefs.setByokVariant(chat, "m", null)
        prefs.sourceLang = Lang.EN
        prefs.targetLang = Target.ZH
        prefs.jevOn = false
        prefs.jevCheck = false
        prefs.finalOnly = false
        prefs.showJa = true
        prefs.keepLogs = false
        prefs.keepSentences = 5
        prefs.keepChars = 500
        CaptionService.start(File("stubs/sysaudio"))
        val s = CaptionService.current!!
        try {
            val deadline = monoMs() + 120_000
            // Waits up to two minutes for the diagnostic that reports the capture exit code.
            while ("退出码" !in s.overlay.diag.value.orEmpty() && monoMs() < deadline) Thread.sleep(200)
            assertContains(s.overlay.diag.value.orEmpty(), "⚠ 系统声音采集停止了（退出码 0）")
            val finals = s.overlay.lines.value.filter { it.isFinal }
            assertTrue(finals.any { "hello everyone" in it.ja!! }, "finals: ${finals.map { it.zh }}")
            // Every final's translation is the mock's prefix plus that final's own source text.
            for (f in finals) assertEquals("译：" + f.ja, f.zh)
            // The first-use probe found the variant this service honours and stored it.
            assertEquals("enable", prefs.byokVariant(chat, "m"))
        } finally {
            CaptionService.stop()
        }
    }

    @Test
    fun `开始字幕 with no model ID keeps the overlay open with the message to fill in the LLM API`() {
        prefs.byokUrl = server.url("/v1").toString()
        // An empty model ID makes the session end at once while staying current, with a diagnostic
        // on the overlay.
        prefs.byokModel = ""
        CaptionService.start(File("stubs/sysaudio"))
        val s = CaptionService.current!!
        try {
            val deadline = monoMs() + 10_000
            // Stops waiting when the service marks itself ended, the session goes away, or 10 s
            // pass.
            while (!CaptionService.endedState.value && CaptionService.current != null && monoMs() < deadline) Thread.sleep(20)
            assertTrue(CaptionService.current === s && s.ended)
            assertEquals("⚠ LLM API 还没填完整（地址、模型 ID），请到设置「翻译」里填好", s.overlay.diag.value)
        } finally {
            CaptionService.stop()
        }
    }

    @Test
    fun `the judge holds a sentence that ends on "and" and has a confidently mistranslated final retranslated`() {
        val captions = LinkedBlockingQueue<Caption>()
        val pl = pipeline(captions, judged = true) { "we went to the castle and" }
        try {
            // Draft revision 1 of segment 1, marked endOfSpeech, so the judge is asked whether the
            // sentence is unfinished.
            pl.submit(AsrJob(1, 1, false, FloatArray(16_000), monoMs(), endOfSpeech = true))
            val deadline = monoMs() + 20_000
            // holdHint stays null until the judge answers; true means the sentence is held.
            while (pl.holdHint(1, 1) == null && monoMs() < deadline) Thread.sleep(20)
            assertEquals(true, pl.holdHint(1, 1))
            // The final is translated, the judge reports a confident negation mistake, and the
            // retranslation prompted by 注意 is what reaches the caption.
            pl.submit(AsrJob(1, 2, true, FloatArray(16_000), monoMs()))
            assertEquals("重译：we went to the castle and", captions.until { it.isFinal }.zh)
        } finally {
            pl.stop()
        }
    }

    @Test
    fun `with dedupeJoin the draft text a later recognition lost is joined to the tail without repeating it`() {
        val captions = LinkedBlockingQueue<Caption>()
        // By length: the draft, the whole final (which lost the draft's start) and the final's tail.
        val heard = mapOf(24_000 to "we went to the park", 40_000 to "the park was fun", 16_000 to "the park was fun")
        val pl = pipeline(captions, judged = false) { heard.getValue(it.size) }
        try {
            // The 24 000-sample draft is heard first; then the 40 000-sample final lacks the
            // draft's start.
            pl.submit(AsrJob(1, 1, false, FloatArray(24_000), monoMs()))
            captions.until { it.revision == 1 }
            pl.submit(AsrJob(1, 2, true, FloatArray(40_000), monoMs()))
            // The overlap "the park" appears once, and the draft's lost start is kept.
            assertEquals("we went to the park was fun", captions.until { it.isFinal }.ja)
        } finally {
            pl.stop()
        }
    }

    /**
     * Builds and starts a Pipeline whose Asr answers by sample array; judged turns on the judge,
     * end judging and translation checks, and otherwise dedupeJoin is on.
     */
    private fun pipeline(captions: BlockingQueue<Caption>, judged: Boolean, heard: (FloatArray) -> String) = Pipeline(
        object : Asr { override fun recognize(samples: FloatArray) = heard(samples) },
        ByokTranslator(ByokService(ByokTranslator.chatUrl(server.url("/v1").toString()).second!!, "m", ""),
            byokSystem(Scene.GENERAL, Lang.EN, Target.ZH), null),
        { captions.add(it) },
        source = Lang.EN,
        judge = if (judged) Jev(JevProvider.ZEN, "", url = server.url("/v1/systemone").toString(), source = Lang.EN) else null,
        judgeEnds = judged,
        checkTranslations = judged,
        dedupeJoin = !judged,
    ).apply { start() }

    /**
     * Takes captions until one matches, and fails if 30 s pass with no caption.
     */
    private fun BlockingQueue<Caption>.until(p: (Caption) -> Boolean): Caption {
        while (true) {
            val c = poll(30, TimeUnit.SECONDS) ?: fail("no caption in 30 s")
            if (p(c)) return c
        }
    }
}
