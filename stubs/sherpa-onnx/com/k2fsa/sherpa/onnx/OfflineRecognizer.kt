// Stand-in for the sherpa-onnx Java API's offline recognizer (the real one decodes with a
// transducer ONNX model through a native library that is not served here). Only the members
// SherpaAsr calls exist; each waveform is written to a temporary 16 kHz WAV file and handed to
// Debian's pocketsphinx (English model), whose text is the result. The model paths are ignored.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OfflineTransducerModelConfig private constructor(val encoder: String, val decoder: String, val joiner: String) {
    class Builder {
        private var encoder = ""
        private var decoder = ""
        private var joiner = ""
        fun setEncoder(v: String) = apply { encoder = v }
        fun setDecoder(v: String) = apply { decoder = v }
        fun setJoiner(v: String) = apply { joiner = v }
        fun build() = OfflineTransducerModelConfig(encoder, decoder, joiner)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineModelConfig private constructor(
    val transducer: OfflineTransducerModelConfig?, val tokens: String, val numThreads: Int, val modelType: String,
) {
    class Builder {
        private var transducer: OfflineTransducerModelConfig? = null
        private var tokens = ""
        private var numThreads = 1
        private var modelType = ""
        fun setTransducer(v: OfflineTransducerModelConfig) = apply { transducer = v }
        fun setTokens(v: String) = apply { tokens = v }
        fun setNumThreads(v: Int) = apply { numThreads = v }
        fun setModelType(v: String) = apply { modelType = v }
        fun build() = OfflineModelConfig(transducer, tokens, numThreads, modelType)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineRecognizerConfig private constructor(val offlineModelConfig: OfflineModelConfig?, val decodingMethod: String) {
    class Builder {
        private var model: OfflineModelConfig? = null
        private var decodingMethod = "greedy_search"
        fun setOfflineModelConfig(v: OfflineModelConfig) = apply { model = v }
        fun setDecodingMethod(v: String) = apply { decodingMethod = v }
        fun build() = OfflineRecognizerConfig(model, decodingMethod)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    /**
     * Empty here, unlike the real stream, which frees its native handle on release.
     */
    fun release() {}
}

class OfflineRecognizer(@Suppress("unused") private val config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    /**
     * Unlike the real in-process decode, this one throws IOException when pocketsphinx_continuous
     * cannot be started.
     */
    fun decode(s: OfflineStream) {
        val wav = File.createTempFile("simulsub-asr", ".wav")
        try {
            writeWav(wav, s.samples, s.sampleRate)
            val p = ProcessBuilder(
                "pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.readBytes().decodeToString()
            p.waitFor()
            s.text = out.lines().joinToString(" ") { it.trim() }.trim()
        } finally {
            wav.delete()
        }
    }

    fun getResult(s: OfflineStream) = OfflineRecognizerResult(s.text)

    /**
     * Empty here, unlike the real recognizer, which frees its native model on release.
     */
    fun release() {}

    private fun writeWav(f: File, samples: FloatArray, rate: Int) {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (x in samples) data.putShort((x.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        h.put("data".toByteArray()).putInt(data.capacity())
        RandomAccessFile(f, "rw").use { it.write(h.array()); it.write(data.array()) }
    }
}
