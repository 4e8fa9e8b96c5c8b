package io.github.qualeren.simulsub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Form state for the scene editor, seeded from [old] when editing an existing scene. */
internal class SceneDraft(val old: Scene?) {
    var label by mutableStateOf(old?.label ?: "")
    var background by mutableStateOf(old?.background ?: "")
    /** (asr, target) term pairs; starts with one empty pair. */
    var terms by mutableStateOf<List<Pair<String, String>>>(old?.terms?.takeIf { it.isNotEmpty() } ?: listOf("" to ""))
    /**
     * A new scene takes the target language from prefs.
     */
    var termsLang by mutableStateOf(old?.termsLang ?: prefs.targetLang)
    /**
     * Held as text so the field can be edited freely, and always starts at 20, even when editing.
     */
    var count by mutableStateOf("20")
    var status by mutableStateOf<String?>(null)
    var generating by mutableStateOf(false)
    var confirm by mutableStateOf(false)
}
