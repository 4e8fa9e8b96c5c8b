package io.github.qualeren.simulsub

/**
 * Generated equals and hashCode compare samples by array reference, not by contents.
 */
data class AsrJob(
    val segmentId: Long,
    val revision: Int,
    val isFinal: Boolean,
    val samples: FloatArray,
    val audioEndAt: Long,
    val timeEstimated: Boolean = false,
    /** True when this job was issued at the end of an utterance. */
    val endOfSpeech: Boolean = false
)
