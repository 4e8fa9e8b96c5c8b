package io.github.qualeren.simulsub

/**
 * Pure translation policy — no Android or network types, so it can be tested directly.
 */

/** Milliseconds of the opening covered by a single first subtitle. */
internal const val FIRST_CONTENT_MS = 5_000L

internal val FIX_NOTES = mapOf(
    "negation" to "原文没有否定或拒绝的意思，译文不要凭空加入“不”“不用”“没有”等否定；“〜なんて”表示惊讶或感叹，不是否定。",
    "reversal" to "注意保持原文的肯定/否定和转折关系，不要把意思翻反（例如“寂しくない”是“不寂寞”）。",
    "literal_metaphor" to "原文里的比喻或直播用语不要按字面直译（例如“流れる”指弹幕/评论滚动得快，不是水流），按语境意译。",
)

internal val FIX_NOTES_GENERAL = mapOf(
    "negation" to "原文没有否定或拒绝的意思，译文不要凭空加入否定。",
    "reversal" to "注意保持原文的肯定/否定和转折关系，不要把意思翻反。",
    "literal_metaphor" to "原文里的比喻或直播用语不要按字面直译，按语境意译。",
)

/**
 * Complete think blocks go first, with (?s) so they can span lines. Stray tags are then removed
 * alone, so text after an unclosed <think> is kept.
 */
fun stripThink(s: String): String = s.replace(Regex("(?s)<think>.*?</think>"), "")
    .replace("</think>", "")
    .replace("<think>", "")
    .trim()

/** Upper bound on the terms asked for in one request. */
internal const val MAX_GENERATE = 100
/** Token budget for one translated segment; Chinese output needs less. */
internal fun mtMaxTokens(target: Target) = if (target.lang == Lang.ZH) 160 else 256
/**
 * Only Japanese to Chinese gets the notes with examples. An unknown choice gives null.
 */
internal fun fixNote(choice: String, source: Lang?, target: Target): String? =
    (if (source == Lang.JA && target.lang == Lang.ZH) FIX_NOTES else FIX_NOTES_GENERAL)[choice]

// --- BYOK (user's own LLM) ------------------------------------------------------------------

/**
 * Translation system prompt for one scene.
 */
internal fun byokSystem(scene: Scene, source: Lang?, target: Target): String = buildString {
    val src = source?.zh ?: "外语"
    append("你是直播字幕翻译。把【当前句】的${src}翻译成自然、口语化的${target.zh}，准确保留原意、肯定否定和人物关系；")
    append("保留人名，不凭空补充内容。字幕要简短，可以省略无意义的口头重复。")
    append("【前文】只用于理解当前句的指代和省略，不要翻译、不要输出。【注意】是这一句的额外要求。")
    append("只输出当前句的译文，不要解释、注释或其他文字。")
    scene.background?.let {
        // The Japanese qualifier is dropped only from the stock VTuber background, and only when
        // the source is not Japanese.
        val texture = if (source != Lang.JA && it == Scene.VTUBER.background)
            it.replace("日本虚拟主播", "虚拟主播") else it
        append("\n\n背景：$texture")
    }
    val terms = scene.termsFor(target)
    if (terms.isNotEmpty()) {
        append("\n\n术语（原文出现时必须这样译）：")
        append(terms.joinToString("、") { "${it.first}→${it.second}" })
    }
}

/**
 * The term-list request. [max] is an upper bound, not a target; [have] lists the terms already
 * present so that a new batch does not repeat them.
 */
internal fun termsSystem(label: String, background: String, have: Set<String>, max: Int, source: Lang?, target: Target): String = buildString {
    val zh = source?.zh ?: "日语或英语"
    append("你在为实时字幕翻译整理术语表。字幕把${zh}的语音翻译成${target.zh}。")
    append("根据下面的场景，列出这类内容里常出现、容易译错或有固定译法的词（专有名词、圈内用语、称呼、梗），最多 $max 条。")
    append("每行一条，格式「原文→译文」，原文用${source?.zh ?: "原文语言"}，译文用${target.zh}；不要编号、解释或其他文字。")
    append("\n\n场景：$label")
    if (background.isNotBlank()) append("\n说明：${background.trim()}")
    if (have.isNotEmpty()) append("\n\n已有的术语，不要重复：${have.joinToString("、")}")
}

/** One request that writes terms; returns the new terms or an error message. */
internal fun generateTerms(
    service: ByokService,
    stored: String?,
    remember: (String) -> Unit,
    label: String,
    background: String,
    have: Set<String>,
    max: Int,
    source: Lang?,
    target: Target,
): Pair<List<Pair<String, String>>?, String?> {
    // Zero or negative max still asks for one term. The token allowance runs from 240 at n=1 to
    // 4200 at n=100.
    val n = max.coerceIn(1, MAX_GENERATE)
    var variant = ByokTranslator.variant(stored)
    // The probe runs only when nothing is stored. A probe that finds no variant, is not exhausted
    // and did not stop with 'f' falls through with a null variant.
    if (stored == null) {
        // First use on this provider: learn which variant it runs before the real request.
        val probe = ByokTranslator(service, byokSystem(Scene.GENERAL, source, target), null, maxTokens = mtMaxTokens(target))
        val steps = mutableListOf<ByokTranslator.Step>()
        variant = probe.probe(steps)
        variant?.let { remember(it.name) }
            ?: if (probe.exhausted(steps)) remember(ByokTranslator.NONE_WORKED)
            // A failed probe ends the operation before it spends more.
            else steps.lastOrNull()?.result?.takeIf { it.stop == 'f' }?.let { return null to ByokTranslator.why(it) }
    }
    val translator = ByokTranslator(
        service,
        system = termsSystem(label, background, have, n, source, target),
        variant = variant,
        // The deadline is a backstop; the token allowance follows how many terms were asked for.
        deadlineMs = 60_000L,
        maxTokens = 40 * n + 200,
        firstContentMs = 30_000L,
    )
    val result = translator.translate("列出术语。") ?: return null to "没有收到回复"
    // An 'f' stop that still carries text is parsed as a partial answer.
    if (result.stop == 'f' && result.text.isEmpty()) {
        return null to when {
            result.error?.startsWith("deadline") == true || result.error?.startsWith("no content") == true ->
                "一分钟内没有生成完，可以少要几条再试"
            result.error == "unfinished thinking" -> "模型一直在思考，没有给出术语"
            else -> ByokTranslator.why(result)
        }
    }
    return newTerms(result.text, have, n) to null
}

/** Parses "原文→译文" lines, dropping anything the model did not follow the format for. */
internal fun newTerms(answer: String, have: Set<String>, max: Int): List<Pair<String, String>> {
    // A copy, so the caller's set is not changed.
    val seen = have.toMutableSet()
    return stripThink(answer).lines().mapNotNull { line ->
        val clean = line.trim()
            .replace(Regex("^([-*•·]|\\d+[.、)）])\\s*"), "")
            .trim('`', ' ')
        // The limit of 2 splits on the first separator only: "a=b→c" gives "a" and "b→c", which
        // the arrow check below then drops.
        val parts = clean.split(Regex("→|->|="), 2).map { it.trim() }
        if (parts.size < 2 || parts[0].isEmpty() || parts[1].isEmpty()) return@mapNotNull null
        // Overlong sides and chained arrows are prose, not terms: they are dropped, not trimmed.
        if (parts[0].length > Scene.MAX_TERM || parts[1].length > Scene.MAX_TERM || parts[1].contains('→')) return@mapNotNull null
        // Seeded with have, so a source already known or seen earlier in this answer is dropped
        // and the first occurrence wins. take(max) counts only accepted lines.
        if (seen.add(parts[0])) Pair(parts[0], parts[1]) else null
    }.take(max)
}

/** Adds newly written words to a glossary, never past 200 non-blank rows. */
internal fun appendTerms(rows: List<Pair<String, String>>, generated: List<Pair<String, String>>): Pair<List<Pair<String, String>>, Int> {
    val have = Scene.sources(rows).toMutableSet()
    // Every row with either side filled counts against the budget.
    val room = Scene.MAX_TERMS - rows.count { it.first.isNotBlank() || it.second.isNotBlank() }
    // If rows already hold 200 or more filled rows, room is zero or negative, so nothing is added.
    // have.add also drops duplicates within generated.
    val added = generated.filter { have.add(it.first) }.take(room.coerceAtLeast(0))
    return (rows + added) to added.size
}

/** User content: optional context lines then the current line, plus optional fix notes. */
internal fun byokUser(text: String, notes: List<String> = emptyList(), previous: List<String> = emptyList()) = buildString {
    if (previous.isNotEmpty()) append("【前文】\n${previous.joinToString("\n")}\n\n")
    append("【当前句】\n$text")
    notes.forEach { append("\n\n【注意】$it") }
}
