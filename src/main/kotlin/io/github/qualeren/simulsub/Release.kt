package io.github.qualeren.simulsub

/** A release: its version code, name and notes. */
internal class Release(val code: Int, val name: String, val notes: String)
