/*
 * Immutable bundle of settings passed as one value; every property except mt has a default, and
 * version starts at 0.
 */
package io.github.qualeren.simulsub

class Setup(
    val mt: Mt,
    val scene: Scene = Scene.GENERAL,
    val source: Lang? = Lang.JA,
    val target: Target = Target.ZH,
    val judge: Judge? = null,
    val dedupeJoin: Boolean = false,
    val previousSentences: Int = Pipeline.PREVIOUS_SENTENCES,
    val version: Int = 0,
)
