package io.github.qualeren.simulsub

import androidx.compose.ui.window.FrameWindowScope

/**
 * Turns off the native macOS window shadow for this window through the
 * "apple.awt.windowShadow" client property of its root pane.
 */
internal suspend fun FrameWindowScope.disableWindowShadow() {
    // Other platforms never read this key, so it has no effect off macOS.
    window.rootPane.putClientProperty("apple.awt.windowShadow", false)
}
