package io.github.qualeren.simulsub

/** One color scheme for the caption panel + its controls. */
class Palette(val id: String, val label: String, val zh: Long, val ja: Long,
              val draft: Long, val stats: Long, val bg: Long, val shadow: Boolean = true)
