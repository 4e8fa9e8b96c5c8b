/*
 * Scores 16 kHz audio for speech with the Silero model from the vad folder under root, on one
 * thread. Callers pass 512-sample frames of about 32 ms each and call release when done.
 */
package io.github.qualeren.simulsub

import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File

/** Silero voice probability per 512-sample frame. */
class SileroProb(root: File) {
    private val vad = Vad(VadModelConfig.builder()
        .setSileroVadModelConfig(SileroVadModelConfig.builder()
            .setModel(File(root, "vad/silero_vad.onnx").path).setWindowSize(512).build())
        .setSampleRate(16000).setNumThreads(1).build())

    fun prob(frame: FloatArray): Float = vad.compute(frame)
    fun release() = vad.release()
}
