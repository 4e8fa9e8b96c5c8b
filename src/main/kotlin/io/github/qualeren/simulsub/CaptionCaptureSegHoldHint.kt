/*
 * Adapts the pipeline's hold-hint query into a (time, index) function value.
 */
package io.github.qualeren.simulsub

/** 对 [Pipeline.holdHint] 的函数引用。 */
internal class CaptionCaptureSegHoldHint(private val pipeline: Pipeline) : (Long, Int) -> Boolean? {
    override fun invoke(time: Long, index: Int): Boolean? = pipeline.holdHint(time, index)
}
