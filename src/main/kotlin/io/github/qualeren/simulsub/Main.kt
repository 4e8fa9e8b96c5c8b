package io.github.qualeren.simulsub

import java.awt.EventQueue
import javax.swing.Timer

/** EDT 调度入口。 */
internal object Main {
    fun post(r: () -> Unit) = EventQueue.invokeLater { r() }
    fun post(r: Runnable) = EventQueue.invokeLater(r)

    fun postDelayed(r: Runnable, ms: Long): Timer {
        // The delay is clamped at zero; toInt truncates values above the Int range first.
        val t = Timer(ms.toInt().coerceAtLeast(0)) { r.run() }
        t.isRepeats = false
        t.start()
        return t
    }
}
