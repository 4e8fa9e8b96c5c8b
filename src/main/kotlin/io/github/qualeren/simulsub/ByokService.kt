/*
 * Holds one bring-your-own-key service setting, builds the HTTP headers sent with its requests,
 * and checks and stores the user's User-Agent and custom headers. badAdvanced runs the checks in a
 * fixed order and returns the first problem message, or null if there is none. parseHeaders reuses
 * badName and badValue, so stored entries that would fail those checks are dropped when loading
 * instead of raising an error.
 */
package io.github.qualeren.simulsub

/**
 * 一个自带 API Key 的服务配置：地址 [url]、模型 [model]、[key]、
 * 可选的 [userAgent] 和自定义请求头 [headers]。
 */
data class ByokService(
    val url: String,
    val model: String,
    val key: String,
    val userAgent: String = "",
    // 用户自定义的请求头。App 自己设置的头（见 RESERVED）不能放进来；User-Agent 单独存。
    val headers: List<Pair<String, String>> = emptyList(),
) {
    /**
     * 实际发出的请求头：User-Agent（为空时用默认值）、全部自定义头，
     * 有 Key 时再加上 Authorization。
     */
    fun requestHeaders(): Map<String, String> = buildMap<String, String> {
        // UA 为空时回落到默认值
        this["User-Agent"] = userAgent.ifEmpty { ByokTranslator.defaultUserAgent }
        // Custom headers go in after User-Agent, so an entry with exactly the same key would
        // replace it; badName rejects "user-agent" in any letter case.
        headers.forEach { (k, v) -> this[k] = v }
        // Authorization is written last, so it replaces any entry with the same key; when the key
        // is empty, no Authorization header is sent.
        if (key.isNotEmpty()) this["Authorization"] = "Bearer $key"
    }

    /**
     * The key is printed only as "none" or "…", and headers only by name, so neither the key nor
     * header values appear.
     */
    override fun toString(): String =
        "ByokService($url, $model, key=${if (key.isEmpty()) "none" else "…"}, " +
            "ua=$userAgent, headers=${headers.map { it.first }})"

    /** 日志用的视图：User-Agent 和自定义头的名字，不含头的值和 Key；空的记为 null。 */
    fun log(): Map<String, Any?> = mapOf(
        "mt_user_agent" to userAgent.ifEmpty { null },
        "mt_headers" to headers.map { it.first }.ifEmpty { null },
    )

    companion object {
        /** 由 App 自己设置、不允许用户自定义的请求头（小写）。 */
        private val RESERVED = setOf(
            "authorization", "content-type", "content-length", "content-encoding",
            "host", "connection", "transfer-encoding", "accept-encoding", "user-agent",
            "cookie", "proxy-authorization",
            "te", "upgrade", "keep-alive", "expect",
        )

        /** 是否是 header name 允许的 token 字符。 */
        private fun token(c: Char): Boolean =
            c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "!#${'$'}%&'*+-.^_`|~"

        /** 单条 header name 是否合法且允许用户自定义；返回原因或 null。 */
        fun badName(name: String): String? = when {
            name.isEmpty() ->
                "请求头名字不能空着"

            !name.all { token(it) } ->
                "请求头名字「$name」只能用英文字母、数字和 - _ 等符号，不能有空格或冒号"

            // RESERVED holds lowercase names, so "Content-Type" matches "content-type" and is
            // rejected.
            name.lowercase() in RESERVED -> when {
                name.equals("user-agent", true) -> "User-Agent 请填在上面的框里"
                name.equals("authorization", true) -> "Authorization 由 API Key 自动生成，不能在这里填"
                else -> "「$name」由 App 自己设置，不能改"
            }

            else -> null
        }

        /** 值只能由空格、Tab 和可见 ASCII 字符组成；返回原因或 null。 */
        fun badValue(name: String, value: String): String? =
            if (value.any { it != ' ' && it != '\t' && it !in '!'..'~' })
                "「$name」的值里有换行或中文等字符，请求头里放不下"
            else null

        /** User-Agent 框的值；空串合法（回落到 [ByokTranslator.defaultUserAgent]）。 */
        fun badUserAgent(ua: String): String? =
            if (ua.any { it != ' ' && it !in '!'..'~' })
                "User-Agent 里只能有英文字母、数字、空格和常见符号"
            else null

        /** 校验 User-Agent 和全部自定义头；返回第一条问题，没有则为 null。 */
        fun badAdvanced(ua: String, headers: List<Pair<String, String>>): String? {
            badUserAgent(ua)?.let { return it }
            for ((k, v) in headers) {
                badName(k)?.let { return it }
                badValue(k, v)?.let { return it }
            }
            // Names are grouped by their lowercase form, so "X-Id" and "x-id" count as a
            // duplicate; the message shows the first spelling.
            headers.groupBy { it.first.lowercase() }.values.firstOrNull { it.size > 1 }
                ?.let { return "「${it[0].first}」填了两次" }
            // The count is checked after the per-entry checks, so with 21 valid headers only this
            // message is returned.
            if (headers.size > MAX_HEADERS) return "请求头最多 $MAX_HEADERS 个"
            return null
        }

        // 自定义请求头的数量上限。
        const val MAX_HEADERS = 20

        /** 落盘格式：`[["k","v"],...]`。 */
        fun storeHeaders(h: List<Pair<String, String>>): String =
            Json.encode(h.map { listOf(it.first, it.second) })

        /** 读不全就能读的读；脏值不往外抛。 */
        fun parseHeaders(s: String?): List<Pair<String, String>> {
            // A null input (nothing stored) gives an empty list.
            if (s == null) return emptyList()
            // Malformed JSON or a root that is not a list is caught here and gives an empty list.
            return runCatching {
                (Json.parse(s) as List<*>)
                    .mapNotNull { e ->
                        val l = e as? List<*> ?: return@mapNotNull null
                        // Entries whose first two elements are not both strings are skipped.
                        val k = l.getOrNull(0) as? String ?: return@mapNotNull null
                        val v = l.getOrNull(1) as? String ?: return@mapNotNull null
                        // The rest are kept in order and cut to the first 20; duplicate names are
                        // not removed here.
                        if (badName(k) != null || badValue(k, v) != null) null else k to v
                    }
                    .take(MAX_HEADERS)
            }.getOrDefault(emptyList())
        }
    }
}
