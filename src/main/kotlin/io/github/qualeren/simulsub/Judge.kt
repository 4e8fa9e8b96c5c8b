package io.github.qualeren.simulsub

/** 裁判接口：未完句判定与误译判定。 */
interface Judge {
    /**
     * Returns the whole JevCall, so callers can read status, error and limit as well as the
     * answer.
     */
    fun unfinished(text: String): JevCall
    fun mistranslation(ja: String, zh: String): JevCall
    /** 取消进行中的判定。 */
    fun cancel()
    /** 最近一次的节流状态；默认 null。 */
    fun lastLimit(): JevLimit? = null
    /** 监听暂停状态变化，变化时调用 onChange；默认空实现。 */
    fun watch(onChange: () -> Unit): AutoCloseable = AutoCloseable {}
    /** 当前暂停状态：非空 = 暂停中。默认 null。 */
    fun paused(): JevLimit? = null
    /** 世代 gen 之后是否已被限流；默认 false。 */
    fun limitedAfter(gen: Int): Boolean = false
}
