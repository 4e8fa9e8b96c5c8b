package io.github.qualeren.simulsub

/** A translation target: a preset backed by a [Lang], or typed free text (custom language / dialect).
 *  Custom targets are stored as the raw `custom:<name>` code. */
data class Target(val lang: Lang?, val name: String) {
    /** Chinese and English display names; custom targets use the name for both. */
    val zh: String get() = lang?.zh ?: name
    val en: String get() = lang?.en ?: name

    /** The string persisted in the lang pref. */
    val stored: String get() = lang?.code ?: CUSTOM + name

    companion object {
        private const val CUSTOM = "custom:"

        /** Maximum length of a custom target name. */
        const val MAX_NAME = 40

        val ZH = of(Lang.ZH)
        val PRESETS = Lang.entries.map { of(it) }

        fun of(l: Lang) = Target(l, l.zh)

        fun custom(name: String): Target? {
            // Whitespace runs collapse before the length check, so "  Old   Norse " becomes "Old
            // Norse".
            val n = name.replace(Regex("\\s+"), " ").trim()
            return if (n.isNotEmpty() && n.length <= MAX_NAME) Target(null, n) else null
        }

        /** Resolves a stored target code; null when it can't be resolved. */
        fun parse(s: String?): Target? = when {
            // A prefixed but invalid custom name yields null rather than falling back to Lang
            // lookup.
            s != null && s.startsWith(CUSTOM) -> custom(s.removePrefix(CUSTOM))
            else -> Lang.of(s)?.let(::of)
        }
    }
}
