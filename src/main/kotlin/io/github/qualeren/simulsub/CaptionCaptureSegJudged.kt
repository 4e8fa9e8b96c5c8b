/*
 * Adapts the pipeline's judged check into a function of time.
 */
package io.github.qualeren.simulsub

/** 对 [Pipeline.judged] 的函数引用。 */
internal class CaptionCaptureSegJudged(private val pipeline: Pipeline) : (Long) -> Boolean {
    override fun invoke(time: Long): Boolean = pipeline.judged(time)
}
