package io.github.qualeren.simulsub

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Observable captions/diagnostics state consumed by the Compose overlay UI. */
class OverlayState {
    /** One rendered caption line. `isFinal` distinguishes confirmed from draft text. */
    class Line(val zh: String, val ja: String?, val isFinal: Boolean)

    /**
     * Assign a new list to update. MutableState notifies observers only on assignment, not on
     * changes inside the list.
     */
    val lines: MutableState<List<Line>> = mutableStateOf(emptyList())
    val diag: MutableState<String?> = mutableStateOf(null)
    /**
     * Both lights stay GREY until a status is written.
     */
    val mtLight: MutableState<ServiceStatus.Light> = mutableStateOf(ServiceStatus.Light.GREY)
    val jevLight: MutableState<ServiceStatus.Light> = mutableStateOf(ServiceStatus.Light.GREY)
    // Reason text for the MT / JEV service lights.
    val mtReason: MutableState<String?> = mutableStateOf(null)
    val jevReason: MutableState<String?> = mutableStateOf(null)
}
