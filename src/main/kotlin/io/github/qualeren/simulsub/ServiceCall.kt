package io.github.qualeren.simulsub

/**
 * 一次服务调用的结果。
 */
class ServiceCall(
    val ok: Boolean,
    val http: Int,
    val error: String?,
    val limit: JevLimit?,
    val setup: Int,
    /** 是否触及限额：缺省为带有 [limit] 或 HTTP 429。 */
    val limited: Boolean = limit != null || http == 429,
)
