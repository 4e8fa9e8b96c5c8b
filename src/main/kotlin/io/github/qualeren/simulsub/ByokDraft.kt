package io.github.qualeren.simulsub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Draft state for the BYOK settings: url / model / key. */
internal class ByokDraft {
  var url by mutableStateOf(prefs.byokUrl)
  var model by mutableStateOf(prefs.byokModel)
  /**
   * The key starts empty and is never loaded from prefs.
   */
  var key by mutableStateOf("")
  var clearKey by mutableStateOf(false)
  // Unsaved advanced settings; null means the saved prefs value is used.
  var userAgent by mutableStateOf<String?>(null)
  /**
   * An empty list here is a set value and is not treated as null.
   */
  var headers by mutableStateOf<List<Pair<String, String>>?>(null)
}
