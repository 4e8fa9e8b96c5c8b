package io.github.qualeren.simulsub

/** 单调时钟（毫秒）：不受系统时间调整影响。 */
fun monoMs(): Long = System.nanoTime() / 1_000_000
