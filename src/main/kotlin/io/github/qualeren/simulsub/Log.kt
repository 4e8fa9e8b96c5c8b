package io.github.qualeren.simulsub

/**
 * 统一诊断日志（写 stderr）。异常/堆栈经 [w] 的 e 记录，常规步骤用 [i]。
 * 不要把转写/译文/凭据内容拼进日志。
 */
internal object Log {
    /** 常规步骤的可见日志。 */
    fun i(tag: String, m: String) = System.err.println("I/$tag: $m")

    /** 异常路径：记一行 [m]，有 [e] 再补栈。 */
    fun w(tag: String, m: String, e: Throwable? = null) {
        System.err.println("W/$tag: $m")
        // The stack trace also goes to stderr, after the one-line message.
        if (e != null) e.printStackTrace()
    }
}
