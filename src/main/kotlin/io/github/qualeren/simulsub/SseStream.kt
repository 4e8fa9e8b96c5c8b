package io.github.qualeren.simulsub

/**
 * Parser for OpenAI-style server-sent event streams of chat completions. The final chunk
 * (choices empty) may carry prompt/completion token counts in `usage`.
 */
object SseStream {
    // Delta fields that carry reasoning text.
    private val REASONING_FIELDS = listOf("reasoning_content", "reasoning")

    /**
     * Only a data line whose payload trims to exactly [DONE] matches; an event line never does.
     */
    fun isDone(line: String) =
        line.startsWith("data:") && line.removePrefix("data:").trim() == "[DONE]"

    /** True for a data line whose first choice delta carries non-empty content. */
    fun hasText(line: String): Boolean {
        if (!line.startsWith("data:")) return false
        val data = line.removePrefix("data:").trim()
        // Unparseable or non-object data counts as no text here instead of failing, unlike
        // parseStream.
        val json = runCatching { Json.parse(data) as? Map<*, *> }.getOrNull() ?: return false
        val delta = (json["choices"] as? List<*>)?.firstOrNull()
            .let { it as? Map<*, *> }?.get("delta") as? Map<*, *>
        return !((delta?.get("content") as? String) ?: "").isEmpty()
    }

    class Streamed(
        val content: String,
        val finish: String?,
        val promptTokens: Int?,
        val outputTokens: Int?,
        val thinking: Boolean = false,
        /** Cached input tokens, when the vendor reports them; null when unreported. */
        val cachedTokens: Int? = null,
    )

    /**
     * Returns null on an error event, a malformed or error-bearing chunk, a non-string content or
     * finish_reason, or a missing [DONE]; lines after [DONE] are ignored.
     */
    fun parseStream(body: String): Streamed? {
        val piece = StringBuilder()
        var finish: String? = null
        var promptTokens: Int? = null
        var outputTokens: Int? = null
        var cachedTokens: Int? = null
        var thinking = false
        var sawDone = false
        for (line in body.lineSequence()) {
            // An `event: error` line fails the whole stream.
            if (line.startsWith("event:") && line.removePrefix("event:").trim() == "error")
                return null
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            if (data == "[DONE]") { sawDone = true; break }
            // A non-JSON or error-bearing data line fails the stream rather than returning
            // partial text.
            val json = runCatching { Json.parse(data) as? Map<*, *> }.getOrNull() ?: return null
            if (json["error"] != null) return null
            // A chunk without choices fails, but an empty list is accepted so the usage-only final
            // chunk passes.
            val choices = json["choices"] as? List<*> ?: return null
            if (choices.isNotEmpty()) {
                val choice = choices[0] as? Map<*, *> ?: return null
                val delta = choice["delta"]
                if (delta != null && delta !is Map<*, *>) return null
                val deltaMap = delta as? Map<*, *>
                // The return inside let exits parseStream, so one non-string content fails the
                // whole stream.
                deltaMap?.get("content")?.let { piece.append(it as? String ?: return null) }
                choice["finish_reason"]?.let {
                    // The last non-null finish_reason wins across chunks.
                    finish = it as? String ?: return null
                }
                if (REASONING_FIELDS.any { ((deltaMap?.get(it) as? String) ?: "").isNotEmpty() })
                    thinking = true
            }
            (json["usage"] as? Map<*, *>)?.let {
                // Each usage block replaces both counts, so an absent field resets them to null.
                promptTokens = (it["prompt_tokens"] as? Number)?.toInt()
                outputTokens = (it["completion_tokens"] as? Number)?.toInt()
                // OpenAI's nested `prompt_tokens_details.cached_tokens` is preferred; the top-level
                // `prompt_cache_hit_tokens` fills in when it is absent, and an earlier value is kept
                // when neither is reported.
                val cached = (it["prompt_tokens_details"] as? Map<*, *>)?.get("cached_tokens")
                cachedTokens = (cached as? Number)?.toInt()
                    ?: (it["prompt_cache_hit_tokens"] as? Number)?.toInt()
                    ?: cachedTokens
                // A positive reported reasoning token count marks the turn as thinking.
                val reasoning = (it["completion_tokens_details"] as? Map<*, *>)
                    ?.get("reasoning_tokens") as? Number
                // A missing reasoning count is treated as zero.
                if (reasoning?.toInt() ?: 0 > 0) thinking = true
            }
        }
        /**
         * Inline think tags in the content also mark the turn as thinking.
         */
        if ("<think>" in piece) thinking = true
        // Missing the [DONE] sentinel means the stream ended mid-translation (transport drop) —
        // treat as failure, not a clean success with partial text.
        if (!sawDone) return null
        return Streamed(piece.toString(), finish, promptTokens, outputTokens, thinking, cachedTokens)
    }

    fun streamResult(r: HttpResult, request: String, response: String?): MtResult {
        // A cancelled request yields an empty failed result.
        if (r.error == "cancelled") return MtResult(
            "", 'f', null, null, r.firstContentMs, request, http = r.status, error = "cancelled",
        )
        // A non-200 body is never parsed.
        val parsed = if (r.status == 200) r.body?.let { parseStream(it) } else null
        val stop = when {
            r.status != 200 -> 'f'
            parsed == null -> 'f'
            parsed.finish == "stop" -> 'e'
            parsed.finish == "length" -> 'l'
            else -> 'f'
        }
        // A transport error message takes precedence over the derived ones.
        val error = r.error
            ?: when {
                r.status != 200 -> "HTTP ${r.status}"
                parsed == null -> "bad response"
                // Text is still returned when finish_reason is neither stop nor length, but the
                // result is marked failed.
                stop == 'f' -> "finish_reason"
                else -> null
            }
        return MtResult(
            raw = parsed?.content ?: "",
            stop = stop,
            promptTokens = parsed?.promptTokens,
            outputTokens = parsed?.outputTokens,
            firstContentMs = r.firstContentMs,
            request = request,
            response = response,
            http = r.status,
            error = error,
            thinking = parsed?.thinking ?: false,
            cachedTokens = parsed?.cachedTokens,
        )
    }
}
