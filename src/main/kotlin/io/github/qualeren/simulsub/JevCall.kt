package io.github.qualeren.simulsub

/** 一次 JEV 调用的完整痕迹。answer 是服务端返回的 JSON 解析结果（键名不改）。 */
class JevCall(
    val request: String,          // 请求体
    val status: Int,              // HTTP 状态码
    val response: String?,        // 响应体
    val ms: Long,                 // 耗时（毫秒）
    val error: String?,           // 错误信息或 null
    val answer: Map<*, *>?,       // answer 对象解析结果，解析失败为 null
    /** 节流信息：非空 = 命中节流。 */
    val limit: JevLimit? = null,
    /** 发起调用时的世代号；-1 = 未参与。 */
    val gen: Int = -1
) {
    /**
     * Any JSON number, integer or decimal, is read as a Double. A missing key or a non-number
     * gives null.
     */
    val noul: Double? get() = (answer?.get("noul") as? Number)?.toDouble()
    val choice: String? get() = answer?.get("choice") as? String
    val confidence: Double? get() = (answer?.get("confidence") as? Number)?.toDouble()
}
