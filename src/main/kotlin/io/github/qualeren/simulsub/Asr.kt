package io.github.qualeren.simulsub

/**
 * One call turns a whole buffer of audio samples into transcript text.
 */
interface Asr {
    /** Returns the transcript text for the given audio samples. */
    fun recognize(samples: FloatArray): String
}
