/*
 * Turns a 16 kHz float clip into text with a sherpa-onnx offline transducer loaded from the asr
 * folder under root. Each recognize call opens and frees its own stream, while release frees the
 * shared recognizer.
 */
package io.github.qualeren.simulsub

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import java.io.File

/** sherpa-onnx offline transducer recognizer. */
class SherpaAsr(root: File, threads: Int) : Asr {
    /**
     * Greedy search keeps only the single best hypothesis at each step, and threads sets the
     * native inference thread count.
     */
    private val rec = OfflineRecognizer(OfflineRecognizerConfig.builder()
        .setOfflineModelConfig(OfflineModelConfig.builder()
            .setTransducer(OfflineTransducerModelConfig.builder()
                .setEncoder(File(root, "asr/encoder.int8.onnx").path)
                .setDecoder(File(root, "asr/decoder.onnx").path)
                .setJoiner(File(root, "asr/joiner.int8.onnx").path).build())
            .setTokens(File(root, "asr/tokens.txt").path).setNumThreads(threads).setModelType("transducer")
            .build()).setDecodingMethod("greedy_search").build())
    // The clip is decoded with PAD zero samples of silence on each side.
    override fun recognize(samples: FloatArray): String {
        val s = rec.createStream()
        try {
            // The new buffer is zero-filled and PAD*2 samples longer than the clip, so copying at
            // offset PAD also leaves PAD zeros after it; a 16000-sample clip becomes 25600
            // samples.
            s.acceptWaveform(FloatArray(PAD * 2 + samples.size).also { samples.copyInto(it, PAD) }, 16000)
            rec.decode(s)
            return rec.getResult(s).text
        } finally {
            // The native stream is released explicitly.
            s.release()
        }
    }
    fun release() = rec.release()

    private companion object { const val PAD = 4800 } // 0.3 s
}
