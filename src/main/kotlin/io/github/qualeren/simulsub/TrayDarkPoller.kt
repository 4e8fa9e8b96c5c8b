package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

  /** Re-checks the taskbar shade every 5 seconds and keeps the tray-icon shade in step. */
  internal suspend fun trayDarkPoller(trayDark: MutableState<Boolean>) {
    // Waits before the first check; loops until the coroutine is cancelled.
    while (true) { delay(5000); trayDark.value = taskbarDark() }
  }

  /** Whether the Windows taskbar is dark (SystemUsesLightTheme = 0); false elsewhere or unreadable. */
  internal fun taskbarDark(): Boolean = isWindows && runCatching {
    com.sun.jna.platform.win32.Advapi32Util.registryGetIntValue(
      com.sun.jna.platform.win32.WinReg.HKEY_CURRENT_USER,
      "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "SystemUsesLightTheme",
    ) == 0
  }.getOrDefault(false)
