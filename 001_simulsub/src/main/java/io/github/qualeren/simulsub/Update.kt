package io.github.qualeren.simulsub

/** State of the update check. */
internal sealed class Update {
    object Idle : Update()
    object Checking : Update()

    /** Up to date. */
    object Latest : Update()

    /**
     * Failed and Found carry data, so they are classes, not objects.
     */
    class Failed(val why: String) : Update()
    class Found(val release: Release) : Update()
}

/** The release the update offer window shows; null while nothing is offered. */
internal val offered = androidx.compose.runtime.mutableStateOf<Release?>(null)
