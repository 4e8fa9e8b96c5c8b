/*
 * Fixed set of JEV endpoints, each with a display label, URL, model id and note; only ZEN sets
 * needsKey to false.
 */
package io.github.qualeren.simulsub

/** JEV 推理供应商：端点、模型以及是否需要 key。 */
enum class JevProvider(
    val label: String, val url: String, val model: String, val needsKey: Boolean = true, val note: String
) {
    ZEN("OpenCode Zen", "https://opencode.ai/zen/v1/systemone", "jev-1.13-free", false, "免费，不用 key"),
    OFFICIAL("TypeSafe 官方", "https://api.typesafe.ai/v1/systemone", "jev-latest", note = "需要 key"),
    OPENROUTER("OpenRouter", "https://openrouter.ai/api/v1/systemone", "~typesafe/jev-latest", note = "需要 key")
}
