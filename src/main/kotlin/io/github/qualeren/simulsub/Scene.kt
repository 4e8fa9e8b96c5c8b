/*
 * Holds translation scenes, each pairing an optional background note with a fixed glossary tied to
 * one target language, and converts them to and from a saved JSON array. Callers load with all,
 * which parses each saved entry and re-runs it through edit's validation, then merges the results
 * over the presets. store writes back only scenes that differ from a shipped preset. Because edit
 * rejects the separator inside any term, every stored "source→target" string splits back into
 * exactly two parts on load.
 */
package io.github.qualeren.simulsub

import org.json.JSONArray
import org.json.JSONObject

/**
 * 字幕翻译的"场景"——告诉 LLM 现在正在看什么内容，好让它知道背景、沿用固定译法。
 *
 * 两个预置（[GENERAL] 通用 / [VTUBER] B站 VTuber 直播）；编辑预置后存成同 id 的覆盖项，
 * 读取时顶替对应的预置。
 *
 * 术语表的语言方向（[termsLang]）是场景的组成部分：目标语与它不同时，[termsFor] 不交出术语表，
 * 只留背景说明。
 */
data class Scene(
    /** 场景 id；内置场景为 GENERAL / VTUBER。 */
    val id: String,
    /** 界面显示名。 */
    val label: String,
    /** 背景说明，翻译时交给 LLM；null 表示没有背景说明。 */
    val background: String?,
    /** 术语"原文 → 固定译文"列表，译文是 [termsLang] 那门语言。 */
    val terms: List<Pair<String, String>>,
    /** 术语表译文所用的目标语；默认 [Target.ZH]。 */
    val termsLang: Target = Target.ZH,
) {
    /** 目标语与 [termsLang] 一致时返回术语表，否则返回空表。 */
    fun termsFor(target: Target): List<Pair<String, String>> = if (target == termsLang) terms else emptyList()

    /** 给用户看的场景说明：背景说明和术语在当前目标语下会不会交给 LLM。 */
    fun summary(target: Target): String = when {
        // Branches are checked in order, so the language-mismatch message only appears when terms
        // exist.
        terms.isEmpty() && background == null ->
            "告诉翻译这是什么内容，并给常见词定好译法：点「编辑」写说明和术语，或「新建」一个自己的场景。"
        terms.isEmpty() -> "这个场景有背景说明，翻译时会一起交给 LLM。"
        // Example: three terms with termsLang ZH and target EN give a message saying those 3 terms
        // are not used.
        target != termsLang ->
            "${if (background != null) "背景说明会交给 LLM；" else ""}这 ${terms.size} 条术语是${termsLang.zh}的，现在字幕翻成${target.zh}，不会用上。"
        else -> "${if (background != null) "背景说明和 " else ""}${terms.size} 条术语会在翻译时一起交给 LLM。"
    }

    /** 是否与某个出厂预置完全相同。 */
    val shipped: Boolean get() = this in DEFAULTS

    /** id 是否与某个预置相同（包括编辑过的预置）。 */
    val builtin: Boolean get() = DEFAULTS.any { it.id == id }

    companion object {
        /**
         * Limits that edit enforces; lengths are counted in UTF-16 chars after trimming.
         */
        const val MAX_LABEL = 20
        const val MAX_BACKGROUND = 1000
        const val MAX_TERMS = 200
        const val MAX_TERM = 40
        /**
         * Joins source and translation in the stored form; edit refuses it inside terms so a split
         * yields two parts.
         */
        const val TERM_SEP = "→"

        /** 通用场景：没有背景说明，也没有术语。 */
        val GENERAL = Scene("GENERAL", "通用", null, emptyList())
        val VTUBER = Scene(
            id = "VTUBER",
            label = "B站 VTuber 直播",
            background = "这是日本虚拟主播（VTuber）在B站的直播，主播在和观众闲聊、念弹幕和SC（醒目留言）。" +
                "原文是语音识别结果，可能有听错的词；口语里常有语气词和重复。",
            terms = listOf(
                "ビリビリ" to "B站",
                "スパチャ" to "SC",
                "スーパーチャット" to "SC",
                "館長" to "舰长",
                "艦長" to "舰长",
                "コメント" to "弹幕",
                "配信" to "直播",
                "ギフト" to "礼物",
            ),
        )
        val DEFAULTS = listOf(GENERAL, VTUBER)

        /**
         * 校验编辑结果并组装场景：Pair 首为合格场景，次为错误提示。
         * 名字必填；原文译文都空的术语行跳过，行号仍按原列表计。
         */
        fun edit(
            id: String, label: String, background: String,
            terms: List<Pair<String, String>>, termsLang: Target,
        ): Pair<Scene?, String?> {
            // Runs of whitespace collapse to one space, so " A \n B " becomes "A B" before the
            // length check.
            val l = label.replace(Regex("\\s+"), " ").trim()
            if (l.isEmpty()) return null to "名字不能空着"
            if (l.length > MAX_LABEL) return null to "名字最多 ${MAX_LABEL} 个字"
            val b = background.trim()
            if (b.length > MAX_BACKGROUND) return null to "背景说明最多 ${MAX_BACKGROUND} 个字"
            // A return inside the lambda leaves edit at the first bad row; i is the index in the
            // input list, blank rows included.
            val rows = terms.mapIndexedNotNull { i, (src, dst) ->
                val a = src.trim()
                val c = dst.trim()
                when {
                    a.isEmpty() && c.isEmpty() -> null // 空行不算数，丢
                    a.isEmpty() -> return null to "第 ${i + 1} 条术语没写原文"
                    c.isEmpty() -> return null to "第 ${i + 1} 条术语没写译文"
                    a.length > MAX_TERM || c.length > MAX_TERM -> return null to "第 ${i + 1} 条术语太长（每边最多 ${MAX_TERM} 个字）"
                    a.contains('\n') || c.contains('\n') -> return null to "第 ${i + 1} 条术语不能换行"
                    a.contains(TERM_SEP) || c.contains(TERM_SEP) -> return null to "第 ${i + 1} 条术语里不要写「${TERM_SEP}」，左右分开填就行"
                    else -> a to c
                }
            }
            // Counted after blank rows are dropped, so blank rows never push a scene over the
            // limit.
            if (rows.size > MAX_TERMS) return null to "术语最多 ${MAX_TERMS} 条"
            return Scene(
                id, l, b.ifEmpty { null },
                rows,
                termsLang,
            ) to null
        }

        /** 术语行里 trim 后非空的原文集合。 */
        fun sources(rows: List<Pair<String, String>>): Set<String> =
            rows.mapNotNull { (src, _) -> src.trim().ifEmpty { null } }.toSet()

        /**
         * 从存档 JSON 读出全部场景：预置在前（有同 id 的存档项时用存档项），其余自选场景在后。
         * 存档解析失败时当作空；缺字段、格式错或校验不过的条目跳过。
         */
        fun all(saved: String?): List<Scene> {
            // A null or unparsable archive yields no saved scenes; any term that is not a string
            // with exactly one separator drops the whole entry through the return to mapNotNull.
            val mine = runCatching { JSONArray(saved ?: "[]") }.getOrNull()
                ?.let { a ->
                    (0 until a.length()).mapNotNull { i ->
                        a.optJSONObject(i)?.let { o ->
                            (o.opt("terms") as? JSONArray)?.let { t ->
                                val rows = (0 until t.length()).map { j ->
                                    (t.opt(j) as? String)?.split(TERM_SEP)?.takeIf { it.size == 2 }
                                        ?.let { it[0] to it[1] } ?: return@mapNotNull null
                                }
                                // All four fields must be strings; an empty background is stored
                                // as "" and becomes null again through edit.
                                if (listOf("id", "label", "background", "termsLang").any { o.opt(it) !is String }) {
                                    null
                                } else {
                                    // Entries whose language Target.parse returns null for are
                                    // skipped; the size check rejects entries where edit dropped a
                                    // stored term that was blank on both sides, such as "→".
                                    Target.parse(o.getString("termsLang"))?.let { lang ->
                                        edit(o.getString("id"), o.getString("label"), o.getString("background"), rows, lang).first
                                            ?.takeIf { it.id.isNotEmpty() && it.terms.size == rows.size }
                                    }
                                }
                            }
                        }
                    }
                }.orEmpty()
                .distinctBy { it.id } // 同 id 只留第一个
            // Presets keep their fixed order, and a saved entry with a preset id replaces that
            // preset in place; every other id follows in archive order.
            return DEFAULTS.map { d -> mine.firstOrNull { it.id == d.id } ?: d } +
                mine.filterNot { it.builtin }
        }

        /** [all] 的逆：只存与出厂预置不同的场景。 */
        fun store(scenes: List<Scene>) = JSONArray().apply {
            // Scenes equal to a shipped preset are left out, and all restores them from DEFAULTS.
            scenes.filterNot { it.shipped }.forEach {
                put(JSONObject().put("id", it.id).put("label", it.label).put("background", it.background ?: "")
                    .put("termsLang", it.termsLang.stored)
                    .put("terms", JSONArray().apply { it.terms.forEach { (s, d) -> put(s + TERM_SEP + d) } }))
            }
        }.toString()
    }
}
