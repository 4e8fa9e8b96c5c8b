package io.github.qualeren.simulsub

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

import okhttp3.Dns

class Jev(
    private val provider: JevProvider,
    private val apiKey: String,
    private val deadlineMs: Long = 2_000,
    private val url: String = provider.url,
    private val beforeSend: () -> Unit = {},
    /** source language the judge is used for; [Lang.JA] keeps the Japanese question wording. */
    private val source: Lang? = Lang.JA,
    /** target the mistranslation judge compares against. */
    private val target: Target = Target.ZH,
    // injectable monotonic clock + wall clock for the rate-limit pause math
    private val clock: () -> Long = ::monoMs,
    private val wall: () -> Long = { System.currentTimeMillis() },
    dns: Dns = Dns.SYSTEM,
) : Judge {
    private val calls = Calls(deadlineMs, dns)
    private val unfinishedQ: Map<String, Any> = unfinishedQuestion(source)
    private val mistranslationQ: Map<String, Any> = mistranslationQuestion(source, target)
    // Instances with the same url and key share one Service, and with it one gate, one limit and
    // one watcher set.
    private val svc = SERVICES.computeIfAbsent("$url\n$apiKey") { Service() }

    override fun unfinished(text: String): JevCall = ask(mapOf("current" to text), unfinishedQ)

    override fun mistranslation(ja: String, zh: String): JevCall = ask(mapOf("ja" to ja, "zh" to zh), mistranslationQ)

    override fun cancel() = calls.cancel()

    /** The active hold: an unexpired 429 limit, or [JevLimit.INSTALLING] while a limit is being installed. */
    override fun paused(): JevLimit? = synchronized(svc) { svc.limit?.takeIf { clock() < it.untilMs } ?: if (svc.installing > 0) JevLimit.INSTALLING else null }

    /** The last installed limit, even if it has already expired. */
    override fun lastLimit(): JevLimit? = synchronized(svc) { svc.limit }

    override fun watch(onChange: () -> Unit): AutoCloseable {
        synchronized(svc) { svc.watchers.add(onChange) }
        return AutoCloseable { synchronized(svc) { svc.watchers.remove(onChange) } }
    }

    // This is true when a 429 arrived after a request admitted at `gen`.
    override fun limitedAfter(gen: Int): Boolean = synchronized(svc) { gen >= 0 && svc.gen > gen }

    private fun ask(state: Map<String, String>, question: Map<String, Any>): JevCall {
        val body = Json.encode(mapOf("model" to provider.model, "state" to state, "questions" to mapOf("x" to question)))
        // An invalid key fails before any request is sent, with status 0.
        if (provider.needsKey && !validKey(apiKey)) return JevCall(body, 0, null, 0, "bad key", null)
        paused()?.let { return JevCall(body, 0, null, 0, "paused", null, it) }
        val auth = if (provider.needsKey) mapOf("Authorization" to "Bearer $apiKey") else emptyMap()
        // This stays at -1 if the request was never admitted. `limitedAfter(-1)` is then always
        // false.
        val sentGen = AtomicInteger(-1)  // the service gen at the moment this request was admitted
        // Send-time gate: holds the request while a limit is active or being installed.
        val admit = {
            synchronized(svc) {
                if (svc.installing > 0) {
                    false
                } else {
                    val held = svc.limit?.let { clock() < it.untilMs } == true
                    if (!held) sentGen.set(svc.gen)
                    !held
                }
            }
        }
        // On a 429: bump the gen, hold new requests while the limit from Retry-After is installed,
        // then notify the watchers.
        val myGen = AtomicInteger(-1)
        val on429 = { retryAfter: String? ->
            val at = synchronized(svc) { svc.gen++; myGen.set(svc.gen); svc.installing++; clock() }
            val limit = try {
                val w = wall()
                val m = clock()
                val v = retryAfter?.trim().orEmpty()
                // Only an all-digit value counts as delta-seconds. A value too long for a Long
                // becomes Long.MAX_VALUE, and every value is capped at 1e12 s so that `secs *
                // 1000` below cannot overflow.
                val secs = v.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }?.let { (it.toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(1_000_000_000_000L) }
                val date = if (secs == null && v.isNotEmpty()) httpDate(v, w) else null
                // `w - (m - at)` is the wall clock at `at`
                when {
                    // Both ends are measured from `at`, the moment the 429 was seen, not from now.
                    // For example, "120" gives untilMs = at + 120000 on the monotonic clock, and
                    // resumeAt is the wall clock at `at` plus 120000.
                    secs != null -> JevLimit(at + secs * 1000, w - (m - at) + secs * 1000, false)
                    // A past date gives untilMs = m, so the limit is already expired when
                    // installed, while resumeAt still holds the header's date.
                    date != null -> JevLimit(m + max(0L, date - w), date, false)
                    else -> JevLimit(at + BACKOFF_S * 1000, null, false)
                }
            } catch (e: Throwable) {
                // A failure must not leave the gate shut: fall back to the default backoff and release `installing`.
                synchronized(svc) {
                    val mine = JevLimit(at + BACKOFF_S * 1000, null, false)
                    val old = svc.limit
                    // This mirrors the normal install but uses the default backoff, so the gate
                    // reopens and `installing` returns to its prior count before the error
                    // propagates.
                    svc.limit = if (old != null && old.untilMs >= mine.untilMs) JevLimit(old.untilMs, old.resumeAt, old.free, svc.gen) else JevLimit(mine.untilMs, mine.resumeAt, false, svc.gen)
                    svc.installing--
                }
                throw e
            }
            synchronized(svc) {
                val old = svc.limit
                // The longer of the old and new limits wins, and either way it is stamped with the
                // current gen. A kept old limit keeps its `free` flag; a new one always starts
                // with `free` false.
                svc.limit = if (old != null && old.untilMs >= limit.untilMs) JevLimit(old.untilMs, old.resumeAt, old.free, svc.gen) else JevLimit(limit.untilMs, limit.resumeAt, false, svc.gen)
                svc.installing--
            }
            val watchers = synchronized(svc) { svc.watchers.toList() }
            for (w in watchers) w()
        }
        val r0 = calls.post(url, body, auth, beforeSend, on429 = on429, admit = admit)
        // A deadline hit after this request got a 429 counts as a 429.
        val r = if (r0.status == 0 && r0.error?.startsWith("deadline") == true && myGen.get() >= 0) {
            HttpResult(429, null, r0.ms, r0.error, r0.firstContentMs)
        } else {
            r0
        }
        // The returned hold may be null if the limit expired in the meantime.
        if (r.error == "paused") return JevCall(body, 0, null, r.ms, "paused", null, paused())
        val answer = if (r.status == 200 && r.body != null) runCatching {
            ((Json.parse(r.body) as? Map<*, *>)?.get("answers") as? Map<*, *>)?.get("x") as? Map<String, Any?>
        }.getOrNull() else null
        // On a 429, mark the limit this request installed as a Zen free-tier limit if the body says so.
        val pausedLimit = if (r.status != 429) null else synchronized(svc) {
            val free = isZenFreeLimit(provider, r.body)
            val cur = svc.limit
            // The flag is set only if no later 429 has restamped the limit, meaning its gen is
            // still the one this request installed.
            if (cur != null && free && cur.gen == myGen.get() && !cur.free) {
                JevLimit(cur.untilMs, cur.resumeAt, true, cur.gen).also { svc.limit = it }
            } else {
                cur
            }
        }
        // A 200 whose answer fails these checks is treated as unusable. A "noul" value must lie in
        // 0..1. A "choice" label must be one of the criteria keys, with a confidence in 0..1.
        val usable = answer?.takeIf {
            when (question["type"]) {
                "noul" -> { val x = it["noul"] as? Number; x != null && x.toDouble() in 0.0..1.0 }
                "choice" -> { val c = question["criteria"] as? Map<*, *>; val lab = it["choice"] as? String; val cf = it["confidence"] as? Number; lab != null && c?.containsKey(lab) == true && cf != null && cf.toDouble() in 0.0..1.0 }
                else -> true
            }
        }
        // An error is reported only when neither a transport error nor a usable answer exists, for
        // example "HTTP 200" for a malformed answer.
        return JevCall(body, r.status, r.body?.let { redact(it, apiKey) }, r.ms, r.error ?: ("HTTP ${r.status}".takeIf { usable == null }), usable, pausedLimit, sentGen.get())
    }

    companion object {
        /** Default pause in seconds when a 429 carries no usable Retry-After. */
        const val BACKOFF_S = 60L

        // Shared rate-limit state per (url, key), across all Jev instances
        private val SERVICES = ConcurrentHashMap<String, Service>()

        private class Service {
            // bumped on every 429
            var gen = 0
            var limit: JevLimit? = null
            var installing = 0  // requests are held while above zero
            val watchers = linkedSetOf<() -> Unit>()
        }

        /** A usable key: non-empty printable ASCII without spaces. */
        fun validKey(k: String): Boolean = k.isNotEmpty() && k.all { it >= '!' && it < '\u007F' }

        /**
         * Retry-After in seconds: delta-seconds, or an HTTP date (a past date gives 0).
         * A number too large for a Long gives [Long.MAX_VALUE]; an empty or unparseable header gives null.
         */
        fun retrySeconds(h: String?, nowWall: Long): Long? {
            val v = h?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            if (v.all { it in '0'..'9' }) return v.toLongOrNull() ?: Long.MAX_VALUE
            // A date is rounded up to whole seconds: 1500 ms ahead gives 2, and a past date gives
            // 0.
            return max(0L, (httpDate(v, nowWall)?.minus(nowWall)?.plus(999))?.div(1000) ?: return null)
        }

        // HTTP date in epoch milliseconds: IMF-fixdate, obsolete RFC 850 or asctime.
        // Parsed with a pinned US locale and STRICT resolution.
        internal fun httpDate(v: String, nowWall: Long): Long? {
            val us = Locale.US
            val utc = ZoneOffset.UTC
            val strict = ResolverStyle.STRICT
            // The regex admits only the fixed form, rejecting variants the RFC 1123 formatter
            // would accept, such as a one-digit day or a numeric offset.
            if (v.matches(Regex("[A-Z][a-z]{2}, \\d{2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"))) {
                return runCatching { ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME.withResolverStyle(strict)).toInstant().toEpochMilli() }.getOrNull()
            }
            // Obsolete RFC 850 with a two-digit year: the century is resolved here so the date lies no more
            // than 50 years after now, and a date whose weekday does not match is rejected.
            Regex("([A-Z][a-z]+), (\\d{2})-([A-Z][a-z]{2})-(\\d{2}) (\\d{2}:\\d{2}:\\d{2}) GMT").matchEntire(v)?.let { m ->
                val (wd, d, mon, yy, time) = m.destructured
                // Under STRICT, `uuuu` is needed because `yyyy` would also require an era.
                val fmt = DateTimeFormatterBuilder().appendPattern("dd-MMM-uuuu HH:mm:ss").toFormatter(us).withResolverStyle(strict)
                // end of the 50-year window, against the caller's wall clock
                val nowDt = Instant.ofEpochMilli(nowWall).atZone(utc).plusYears(50)
                // If the window ends in year 74 of a century, that century is used. Then "30"
                // stays in it, while "80" lands past the end and moves back a century.
                val century = nowDt.year / 100 * 100
                // parses the date with the two-digit year placed in the window's century
                fun time(yyd: String): LocalDateTime? {
                    return runCatching { LocalDateTime.parse("$d-$mon-${century + yyd.toInt()} $time", fmt) }.getOrNull()
                }
                val at = time(yy)?.let { t ->
                    // `isAfter`: the window end itself is still in range; past it, use the century before
                    if (t.atZone(utc).isAfter(nowDt)) time("${yy.toInt() - 100}") else t
                } ?: return null
                // The weekday must be the full English name matching the date, such as "Sunday";
                // otherwise the result is null.
                return at.dayOfWeek.getDisplayName(TextStyle.FULL, us).takeIf { it == wd }?.let { at.toInstant(utc).toEpochMilli() }
            }
            // ANSI asctime: the day of month is space-padded ("Sat Mar  7"); the double space is collapsed before parsing.
            if (!v.matches(Regex("[A-Z][a-z]{2} [A-Z][a-z]{2} ( \\d|\\d{2}) \\d{2}:\\d{2}:\\d{2} \\d{4}"))) return null
            // `d` accepts a one- or two-digit day, once the padding space has been collapsed.
            val asctime = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss uuuu", us).withResolverStyle(strict)
            return runCatching { LocalDateTime.parse(v.replace("  ", " "), asctime).toInstant(utc).toEpochMilli() }.getOrNull()
        }

        /** Zen only: true when the 429 body's error type is `FreeUsageLimitError`. */
        fun isZenFreeLimit(provider: JevProvider, body: String?): Boolean = provider == JevProvider.ZEN && body != null &&
            runCatching { ((Json.parse(body) as? Map<*, *>)?.get("error") as? Map<*, *>)?.get("type") == "FreeUsageLimitError" }.getOrDefault(false)

        /**
         * Replaces every occurrence of [secret] in [body] with `***`, also where its characters are written
         * as JSON `\uXXXX` escapes or as escaped `"`, `/` and `\`.
         */
        fun redact(body: String, secret: String): String = if (secret.isEmpty()) {
            // An empty secret would match at every position, so the body is returned unchanged.
            body
        } else {
            // each character becomes its own group of alternatives
            val alt = secret.toList().joinToString("") { c ->
                val h = "%04x".format(c.code)
                val esc = when (c) {
                    '/' -> """|\\/"""
                    '"' -> """|\\""""
                    '\\' -> """|\\\\"""
                    else -> "" // no other JSON escape
                }
                "(?:${Regex.escape(c.toString())}|\\\\u(?i:$h)$esc)"
            }
            Regex(alt).replace(body, "***")
        }

        // Unfinished-sentence question for Japanese sources.
        val UNFINISHED: Map<String, Any> = mapOf(
            "type" to "noul",
            "instructions" to "`current` is raw automatic speech-recognition (ASR) output for a Japanese livestream, ending where the streamer just paused. The ASR often mishears words: a short fragment may be a misrecognized piece of a longer word or phrase, even if it looks like a valid word. Decide whether the speaker's sentence is still unfinished at the end of `current`, so we should wait and join it with what the speaker says next. Unfinished: `current` ends with a dangling particle or connective (は, が, を, に, で, と, て, けど, から, たら, とか, って), a modifier waiting for its noun, a word cut in half, or is a short fragment that makes no sense in context and is probably misheard. Finished: `current` ends with a sentence-final form (です, ます, よ, ね, な, じゃない, ありがとう, ごめんね, こんばんは) or is a standalone filler/reaction (はい, えっ, あの, えっと).",
            "criteria" to mapOf("true" to "unfinished or misheard fragment: wait for the next words", "false" to "finished: current is a complete utterance or a standalone filler/reaction"),
        )

        // Mistranslation question for Japanese to Chinese.
        val MISTRANSLATION: Map<String, Any> = mapOf(
            "type" to "choice",
            "instructions" to "`ja` is Japanese VTuber livestream speech (raw speech recognition, may contain misheard words); `zh` is a Chinese machine translation that may be wrong. What is the main problem with `zh`?",
            "criteria" to mapOf(
                "negation" to "zh adds a negation or refusal that ja does not contain",
                "reversal" to "zh reverses the meaning or the positive/negative polarity of ja",
                "literal_metaphor" to "zh translates an idiom or livestream expression literally (e.g. comments 'flowing' rendered as water flowing)",
                "platform_term" to "zh mistranslates a livestream/platform term such as a platform name, superchat, member, gift",
                "untranslated" to "zh leaves Japanese words untranslated",
                "misheard" to "ja itself contains misheard nonsense words and zh translates them literally",
                "hallucination" to "zh adds content that ja does not say",
                "ok" to "zh is an acceptable translation",
            ),
        )

        /** The unfinished-sentence question for [source]: [UNFINISHED] for Japanese, a generic wording otherwise (null = Japanese or English). */
        fun unfinishedQuestion(source: Lang?): Map<String, Any> {
            if (source == Lang.JA) return UNFINISHED
            // A null source gives the generic wording with "Japanese or English".
            val en = source?.en ?: "Japanese or English"
            @Suppress("ktlint:standard:max-line-length")
            return mapOf(
                "type" to "noul",
                "instructions" to "`current` is raw automatic speech-recognition (ASR) output for a $en livestream, ending where the streamer just paused. The ASR often mishears words: a short fragment may be a misrecognized piece of a longer word or phrase, even if it looks like a valid word. Decide whether the speaker's sentence is still unfinished at the end of `current`, so we should wait and join it with what the speaker says next. Unfinished: `current` ends with a dangling preposition, conjunction, article or particle, a modifier waiting for its noun, a word cut in half, or is a short fragment that makes no sense in context and is probably misheard. Finished: `current` ends with a complete sentence or is a standalone filler/reaction.",
                "criteria" to UNFINISHED["criteria"]!!,
            )
        }

        /**
         * The mistranslation question for a [source]→[target] pair: [MISTRANSLATION] for Japanese to Chinese,
         * a generic wording otherwise (null source = Japanese or English).
         */
        fun mistranslationQuestion(source: Lang?, target: Target): Map<String, Any> {
            // The fixed table is chosen by the target's language, not by the target itself.
            if (source == Lang.JA && target.lang == Lang.ZH) return MISTRANSLATION
            val src = source?.en ?: "Japanese or English"
            return mapOf(
                "type" to "choice",
                "instructions" to "`ja` is $src VTuber livestream speech (raw speech recognition, may contain misheard words); `zh` is a ${target.en} machine translation of it that may be wrong. What is the main problem with `zh`?",
                "criteria" to mapOf(
                    "negation" to "zh adds a negation or refusal that ja does not contain",
                    "reversal" to "zh reverses the meaning or the positive/negative polarity of ja",
                    "literal_metaphor" to "zh translates an idiom or livestream expression literally",
                    "platform_term" to "zh mistranslates a livestream/platform term such as a platform name, superchat, member, gift",
                    "untranslated" to "zh leaves $src words untranslated",
                    "misheard" to "ja itself contains misheard nonsense words and zh translates them literally",
                    "hallucination" to "zh adds content that ja does not say",
                    "ok" to "zh is an acceptable translation",
                ),
            )
        }
    }
}
