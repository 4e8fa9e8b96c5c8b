package io.github.qualeren.simulsub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Draft state for the advanced BYOK settings: user agent and headers. */
internal class ByokAdvancedDraft(d: ByokDraft) {
  var userAgent by mutableStateOf(d.userAgent ?: prefs.byokUserAgent)
  /**
   * Headers always holds at least one pair: an empty list becomes a single blank pair.
   */
  var headers by mutableStateOf((d.headers ?: prefs.byokHeaders).ifEmpty { listOf("" to "") })
  var status by mutableStateOf<String?>(null)
}
