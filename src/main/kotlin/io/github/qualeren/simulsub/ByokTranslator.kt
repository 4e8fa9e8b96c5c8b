package io.github.qualeren.simulsub

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A translation backend that has an OpenAI-compatible service, supplied by
 *  the user, translate the segments over a streaming /chat/completions call.
 *  See [THINKING_OFF] for the parameter variants that switch reasoning off. */
class ByokTranslator(
    private val service: ByokService,
    private val system: String,
    /** Thinking-off params merged into every request; null sends none. */
    private val variant: ThinkingOff?,
    private val deadlineMs: Long = 8_000,
    private val maxTokens: Int = mtMaxTokens(Target.ZH),
    /** Wait for the FIRST CONTENT, not the first bytes: a reasoning burst can
     *  stream in while the answer is still far away. */
    private val firstContentMs: Long = 5_000,
) : Mt {

    /** One thinking-off spelling. */
    class ThinkingOff(
        /** Stable id, looked up by [variant]. */
        val name: String,
        /** Human-readable description of [params]. */
        val label: String,
        /** Merged into the /chat/completions body. */
        val params: Map<String, Any?>,
    )

    class Step(val variant: ThinkingOff, val result: MtResult)

    private val calls = Calls(deadlineMs)
    private val url = service.url
    private val model = service.model

    /** A model that spells out the key or a header value must not leak the
     *  secret into the output. */
    private val blacklist = (listOf(service.key) + service.headers.map { it.second })
        .filter { it.isNotEmpty() }.distinct()

    override fun translate(prompt: String): MtResult? = call(prompt, variant, firstContentMs)

    private fun call(user: String, v: ThinkingOff?, firstMs: Long): MtResult {
        // Variant params come last in the map sum, so any key they share with the base body
        // replaces it.
        val body = Json.encode(mapOf(
            "model" to model,
            "messages" to listOf(
                mapOf("role" to "system", "content" to system),
                mapOf("role" to "user", "content" to user),
            ),
            "temperature" to 0,
            "max_tokens" to maxTokens,
            "stream" to true,
            "stream_options" to mapOf("include_usage" to true),
        ) + (v?.params ?: emptyMap<String, Any?>()))
        // This buffer is new for each call and collects content across all stream lines, because
        // tags can span lines.
        val seen = StringBuilder()
        val r = try {
            calls.post(url, body, service.requestHeaders(), firstContentMs = firstMs,
                isContent = { hasAnswer(it, seen) }, isEnd = SseStream::isDone)
        } catch (_: IllegalArgumentException) { HttpResult(0, null, 0, "bad url") }
        val res = SseStream.streamResult(r, body, null)
        // Unfinished thinking is a failure, not partial text: if the last
        // <think> never closes, no text is returned. Secrets are stripped
        // until the text no longer changes.
        val open = res.raw.lastIndexOf("<think>") > res.raw.lastIndexOf("</think>")
        // If the last <think> is still open, the whole output is dropped rather than returned as
        // partial text.
        var clean = if (open) "" else res.raw
        // Loop until nothing changes, because removing a think block or a secret can join the text
        // around it into a new tag or secret. For example, "ke<think>x</think>y" with the secret
        // "key" becomes "key", which the next pass removes.
        do {
            val before = clean
            clean = stripThink(clean)
            for (secret in blacklist) clean = clean.replace(secret, "")
        } while (clean != before)
        // An unclosed think block always reports stop 'f', whatever the stream's own stop was.
        val stop = if (open) 'f' else res.stop
        // A transport error is kept over "unfinished thinking" only when the stream did not stop
        // with 'l' or 'e'.
        val error = if (open) {
            if (res.stop != 'l' && res.stop != 'e') res.error ?: "unfinished thinking"
            else "unfinished thinking"
        } else {
            res.error
        }
        return MtResult(
            clean, stop, res.promptTokens, res.outputTokens,
            res.firstContentMs, res.request, null, http = res.http, error = error,
            thinking = res.thinking || open || "<think>" in res.raw,
            cachedTokens = res.cachedTokens,
        )
    }

    /** Target text has started once the content seen so far has non-blank
     *  text outside think blocks. */
    private fun hasAnswer(line: String, seen: StringBuilder): Boolean {
        if (!SseStream.hasText(line)) return false
        val json = runCatching { Json.parse(line.removePrefix("data:").trim()) }
            .getOrNull() as? Map<*, *> ?: return false
        val delta = ((json["choices"] as? List<*>)?.firstOrNull() as? Map<*, *>)
            ?.get("delta") as? Map<*, *>
        val c = delta?.get("content") as? String ?: return false
        // A tag arrives in pieces, so a trailing partial tag is not text.
        seen.append(c)
        // Closed blocks are removed first. Then an unclosed <think> hides everything after it,
        // since that part is still reasoning.
        val visible = seen.toString()
            .replace(Regex("(?s)<think>.*?</think>"), "")
            .replace(Regex("(?s)<think>.*"), "")
        val tail = visible.lastIndexOf('<')
        // A trailing piece such as "<thi" or "</th" may be the start of a tag split across chunks,
        // so it is not counted as answer text.
        val prefix = tail >= 0 && ("<think>".startsWith(visible.substring(tail)) ||
            "</think>".startsWith(visible.substring(tail)))
        // A stray closing tag with no opener is not answer text either.
        return !(if (prefix) visible.substring(0, tail) else visible).replace("</think>", "").isBlank()
    }

    override fun cancel() = calls.cancel()

    /** Tries each variant of [THINKING_OFF] on [PROBE_TEXT], appending every
     *  call to [steps]. Returns the first variant that gives a finished,
     *  non-thinking answer, or null on cancel, a fatal failure or when none
     *  works. */
    fun probe(steps: MutableList<Step>): ThinkingOff? {
        for (v in THINKING_OFF) {
            // The probe allows the whole deadline for first content, not [firstContentMs].
            val r = call(byokUser(PROBE_TEXT), v, deadlineMs)
            steps += Step(v, r)
            // On cancel, stop at once without trying the rest of the variants.
            if (r.error == "cancelled") return null
            // The success check runs before [fatal], and each step is already recorded in [steps].
            if (r.stop == 'e' && r.text.isNotEmpty() && !r.thinking) return v
            if (fatal(r)) return null
        }
        return null
    }

    /** True when every variant ran and either ended or was rejected
     *  (HTTP 400/422), and at least one of them ended. */
    fun exhausted(steps: List<Step>) =
        steps.size == THINKING_OFF.size &&
            steps.all { ended(it.result) || it.result.http == 400 || it.result.http == 422 } &&
            steps.any { ended(it.result) }

    /**
     * "unfinished thinking" counts as ended even with empty text, since the model answered but
     * kept reasoning.
     */
    private fun ended(r: MtResult) =
        (r.stop == 'e' || r.stop == 'l') && (r.thinking || r.text.isNotEmpty()) ||
            r.error == "unfinished thinking"

    /** Failures no other variant can fix: key/quota/address errors, or a
     *  connection failure that isn't a deadline. */
    private fun fatal(r: MtResult) =
        r.http in listOf(401, 403, 404, 429) ||
            (r.http == 0 && r.error?.startsWith("deadline") != true)

    companion object {
        /** Sample sentence the probe translates. */
        const val PROBE_TEXT = "こんにちは、今日もよろしくお願いします。"

        /** Marker for no working variant. */
        const val NONE_WORKED = "-"

        // Marked @Volatile so that a new value set on one thread is seen by others.
        @Volatile
        var defaultUserAgent = "SimulSub"

        /** Human-readable reason for a failed result. */
        fun why(r: MtResult): String = when {
            r.http == 401 || r.http == 403 -> "key 不对、没填或没有权限（HTTP ${r.http}）"
            r.http == 404 -> "地址或模型 ID 不对（HTTP 404）"
            r.http == 429 -> "请求太频繁或额度用完（HTTP 429）"
            r.http == 412 -> "被服务的防火墙拦下了（HTTP 412），可能要在「高级设置」里填它要求的 User-Agent"
            // HTTP 0 means no response, so it falls through to the error-string checks below.
            r.http != null && r.http != 0 && r.http != 200 -> "服务返回错误（HTTP ${r.http}）"
            r.error?.startsWith("deadline") == true -> "8 秒内没有翻完"
            r.error?.startsWith("no content") == true -> "5 秒内没有收到译文"
            r.error == "bad response" || r.error == "finish_reason" -> "回复的格式不对，可能不是 OpenAI 兼容的流式接口"
            r.error == null -> "没有收到译文"
            // From here on error is non-null, because the null case matched above.
            r.error!!.contains("UnknownHost") -> "找不到这个域名"
            r.error!!.contains("SSL") || r.error!!.contains("Certificate") -> "安全连接失败（证书问题）"
            else -> "连不上（${r.error!!.substringAfterLast('.')}）"
        }

        /** Ways to switch reasoning off, tried in this order by [probe]; the
         *  last one sends no extra params. */
        val THINKING_OFF = listOf(
            ThinkingOff("thinking", "thinking: disabled", mapOf("thinking" to mapOf("type" to "disabled"))),
            ThinkingOff("template", "chat_template_kwargs", mapOf("chat_template_kwargs" to mapOf("enable_thinking" to false, "thinking" to false))),
            ThinkingOff("enable", "enable_thinking: false", mapOf("enable_thinking" to false)),
            ThinkingOff("reasoning", "reasoning: enabled false", mapOf("reasoning" to mapOf("enabled" to false))),
            ThinkingOff("effort", "reasoning_effort: none", mapOf("reasoning_effort" to "none")),
            ThinkingOff("none", "不加参数", emptyMap()),
        )

        /** Reverse of [ThinkingOff.name]; null on unknown names. */
        fun variant(name: String?): ThinkingOff? = THINKING_OFF.find { it.name == name }

        /** Normalizes a typed address into an https `.../v1/chat/completions`
         *  URL. Returns (error, null) or (null, url). */
        fun chatUrl(input: String): Pair<String?, String?> {
            val s = input.trim()
            if (s.isEmpty()) return "还没填地址" to null
            val u = runCatching { URI(s) }.getOrNull()
                ?: return "地址格式不对" to null
            if (u.scheme?.lowercase() != "https") return "地址要以 https:// 开头" to null
            if (u.host.isNullOrEmpty()) return "地址里没有域名" to null
            if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null)
                return "地址里不要带用户名、?参数 或 #" to null
            // URI gives -1 when no port is typed, so only 0 and values above 65535 are rejected.
            if (u.port == 0 || u.port > 65535) return "端口号不对" to null
            var path = (u.rawPath ?: "").trimEnd('/')
            path = path.removeSuffix("/chat/completions")
            // For example, the path "" becomes "/v1", and "/api/v1/chat/completions/" becomes
            // "/api/v1".
            if (!path.endsWith("/v1")) path += "/v1"
            val port = if (u.port > 0) ":${u.port}" else ""
            val host = u.host.lowercase()
            val fixed = "https://$host$port$path/chat/completions"
            // The URL is checked once more with OkHttp's parser, which is the one that will send
            // the request.
            if (fixed.toHttpUrlOrNull() == null) return "地址格式不对" to null
            return null to fixed
        }
    }
}
