@file:JvmName("PrefsKt")

package io.github.qualeren.simulsub

import java.io.File

/**
 * Per-OS data directory, created if missing.
 * Overridable via the simulsub.data system property. Default:
 *   Windows   -> %APPDATA%\SimulSub (or the user home if APPDATA is unset)
 *   otherwise -> ~/Library/Application Support/SimulSub
 */
val dataDir: File = run {
    // The simulsub.data property overrides the default on every OS. The path is computed once per
    // process.
    val raw = System.getProperty("simulsub.data") ?: if (isWindows) {
        "${System.getenv("APPDATA") ?: System.getProperty("user.home")}\\SimulSub"
    } else {
        "${System.getProperty("user.home")}/Library/Application Support/SimulSub"
    }
    // The result of mkdirs is ignored, so the same File is returned whether the directory was
    // created, already existed, or could not be made.
    File(raw).apply { mkdirs() }
}

/** The settings every screen reads and writes: the one [Prefs.prefs]. */
val prefs: Prefs get() = Prefs.prefs
