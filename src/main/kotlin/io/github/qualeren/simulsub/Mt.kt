package io.github.qualeren.simulsub

/** 机器翻译接口。 */
interface Mt {
    /** 翻译一次；被取消时返回 null。 */
    fun translate(prompt: String): MtResult?

    /** 中断当前这次翻译。 */
    fun cancel()
}
