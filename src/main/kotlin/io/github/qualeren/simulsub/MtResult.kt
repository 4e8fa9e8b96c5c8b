package io.github.qualeren.simulsub

/**
 * 一次翻译调用的结果，附带请求体、响应体与 HTTP 码等诊断信息。
 */
class MtResult(
    val raw: String,                 // 模型原输出（可能含 <think> 块，见 [text]）
    val stop: Char,                  // 停止原因
    val promptTokens: Int?,          // 输入 token 数
    val outputTokens: Int?,          // 输出 token 数
    val firstContentMs: Long? = null, // 到第一个正文 token 的耗时
    val request: String? = null,     // 请求体
    val response: String? = null,    // 响应体
    val http: Int? = null,           // HTTP 码
    val error: String? = null,       // 错误信息
    val thinking: Boolean = false,   // 是否开启了深度思考
    val cachedTokens: Int? = null,   // 提示词缓存命中的 token 数
) {
    /** 剥掉 `<think>…</think>` 块后的译文。 */
    val text: String get() = stripThink(raw)

    /** 停止原因为 'e' 或 'l' 且译文非空时可用。 */
    val usable: Boolean get() = (stop == 'e' || stop == 'l') && text.isNotEmpty()
}
