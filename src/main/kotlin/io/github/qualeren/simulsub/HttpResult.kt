package io.github.qualeren.simulsub

/** HTTP 结果。firstContentMs = 首个正文片段到达的时刻。 */
class HttpResult(
    val status: Int,
    val body: String?,
    val ms: Long,
    val error: String?,
    val firstContentMs: Long? = null,
    /** Retry-After 头的原值（可能是秒数或日期，原样带出） */
    val retryAfter: String? = null
)
