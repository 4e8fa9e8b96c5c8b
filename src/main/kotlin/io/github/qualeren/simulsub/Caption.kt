package io.github.qualeren.simulsub

/** 字幕条目：一句字幕的完整状态。 */
data class Caption(
    val segmentId: Long,     // 分段 ID
    val revision: Int,
    val isFinal: Boolean,
    val ja: String,
    val zh: String,
    val timing: Timing,
    /** 音频结束时刻；0 = 未知。 */
    val audioEndAt: Long = 0L,
    /** 时间戳是估算值而非直接来自识别边界。 */
    val timeEstimated: Boolean = false,
    /** 译文所基于的源 revision。 */
    val sourceRevision: Int = revision
)
