package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

  /** Re-checks the taskbar shade every 5 seconds and keeps the tray-icon shade in step. */
  internal suspend fun trayDarkPoller(trayDark: MutableState<Boolean>) {
    // Waits before the first check; loops until the coroutine is cancelled.
    while (true) { delay(5000); trayDark.value = taskbarDark() }
  }
