// Stand-in for the sherpa-onnx Java API's voice activity detector (the real one runs the Silero
// ONNX model through a native library that is not served here). Only the members SileroProb calls
// exist; the speech probability is computed from the frame's energy, and no model file is read.
package com.k2fsa.sherpa.onnx

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.sqrt

class SileroVadModelConfig private constructor(val model: String, val windowSize: Int) {
    class Builder {
        private var model = ""
        private var windowSize = 512
        fun setModel(v: String) = apply { model = v }
        fun setWindowSize(v: Int) = apply { windowSize = v }
        fun build() = SileroVadModelConfig(model, windowSize)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class VadModelConfig private constructor(val sileroVadModelConfig: SileroVadModelConfig?, val sampleRate: Int, val numThreads: Int) {
    class Builder {
        private var silero: SileroVadModelConfig? = null
        private var sampleRate = 16000
        private var numThreads = 1
        fun setSileroVadModelConfig(v: SileroVadModelConfig) = apply { silero = v }
        fun setSampleRate(v: Int) = apply { sampleRate = v }
        fun setNumThreads(v: Int) = apply { numThreads = v }
        fun build() = VadModelConfig(silero, sampleRate, numThreads)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class Vad(@Suppress("unused") private val config: VadModelConfig) {
    /** Speech probability of one frame: a logistic curve over its loudness, centred on -40 dBFS. */
    fun compute(samples: FloatArray): Float {
        var sq = 0.0
        for (x in samples) sq += x * x
        val rms = sqrt(sq / samples.size.coerceAtLeast(1))
        val db = 20 * log10(rms + 1e-9)
        return (1 / (1 + exp(-(db + 40) / 3))).toFloat()
    }

    fun release() {}
}
