package io.github.qualeren.simulsub

// Per-segment pipeline timings in milliseconds.
data class Timing(
    val audioMs: Long,
    val segmentWaitMs: Long,
    val asrQueueMs: Long,
    val asrMs: Long,
    val mtQueueMs: Long,
    val mtMs: Long,
    val mtDoneMs: Long,
    /** Check stage duration; defaults to zero. */
    val checkMs: Long = 0,
)
