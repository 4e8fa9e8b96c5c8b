package io.github.qualeren.simulsub

import java.time.Instant
import java.time.ZoneId

/**
 * How each service is doing, mapped to a traffic light and to short reasons in user terms.
 */
object ServiceStatus {
    /** Traffic-light state for a service, with its colour and label. */
    enum class Light(val color: Int, val word: String) {
        GREY(0xFF8B8B94.toInt(), "未用到"),
        GREEN(0xFF81C995.toInt(), "正常"),
        YELLOW(0xFFFDD663.toInt(), "受限"),
        RED(0xFFF28B82.toInt(), "出错")
    }

    /** Light for a service's last call; grey when [on] is false or there is no call. */
    fun light(c: ServiceCall?, on: Boolean): Light = when {
        !on || c == null -> Light.GREY
        // Limited is checked before ok, so a limited call that still succeeded shows yellow, not
        // green.
        c.limited -> Light.YELLOW
        c.ok -> Light.GREEN
        else -> Light.RED
    }

    /**
     * What to show for Jev: a [paused] limit shows as a 429; a limited [last] call carries the
     * [installed] limit when there is one, else its own; otherwise [last] as it is.
     */
    fun jevShown(last: ServiceCall?, paused: JevLimit?, installed: JevLimit?, from: Int): ServiceCall? {
        // A paused limit hides the last call entirely and is shown as a failed 429 carrying that
        // limit.
        if (paused != null) return ServiceCall(false, 429, "paused", paused, from)
        if (last != null && last.limited) {
            return ServiceCall(last.ok, last.http, last.error, installed ?: last.limit, last.setup, true)
        }
        return last
    }

    /**
     * Turns a call's outcome into a short reason in user terms; null when the call went fine.
     * [jev] says whether the call was Jev's.
     */
    fun reason(c: ServiceCall, jev: Boolean, nowMono: Long, nowWall: Long): String? {
        // A known limit outranks everything else, with its resume time when there is one.
        c.limit?.let { l ->
            val what = if (l.free) "免费额度已用完" else "请求受限"
            val gate = when {
                // untilMs is on the monotonic clock and resumeAt on the wall clock. Once untilMs
                // has passed, the next sentence tries again.
                nowMono >= l.untilMs -> "下一句重试"
                l.resumeAt != null -> "预计 ${clockText(l.resumeAt!!, nowWall)} 可重试"
                else -> "稍后重试"
            }
            return "$what，$gate"
        }
        if (c.ok) return null
        // Checked before the limited flag, so a 401 or 403 always reads as a key problem.
        if (c.http == 401 || c.http == 403) return "key 无效或没有权限"
        return when {
            c.limited -> "请求受限，稍后重试".takeIf { jev } ?: "请求受限"
            c.http >= 500 -> "服务出错（HTTP ${c.http}）"
            c.http in 400..499 -> "请求被拒绝（HTTP ${c.http}）"
            // HTTP 200 reaching here means a reply came back but was not ok.
            c.http == 200 -> if (jev) "回答无法使用" else "没有得到译文"
            c.error?.startsWith("deadline") == true || c.error?.startsWith("no content") == true ->
                "响应超时"
            c.error == "bad key" -> "key 格式不对"
            c.error == "busy" -> "请求太多，没有发出"
            // Covers calls with no HTTP status whose error text contains a dot.
            c.http == 0 && c.error != null && c.error.contains('.') -> "网络连不上"
            else -> "请求失败"
        }
    }

    /** "14:32" for today, "明天 14:32" for tomorrow, "7月3日 14:32" beyond. */
    private fun clockText(at: Long, nowWall: Long): String {
        val zone = ZoneId.systemDefault()
        val t = Instant.ofEpochMilli(at).atZone(zone)
        val today = Instant.ofEpochMilli(nowWall).atZone(zone).toLocalDate()
        val hm = "%02d:%02d".format(t.hour, t.minute)
        // Both times use the system zone, so "tomorrow" follows the local calendar date.
        return when (t.toLocalDate()) {
            today -> hm
            today.plusDays(1) -> "明天 $hm"
            else -> "${t.monthValue}月${t.dayOfMonth}日 $hm"
        }
    }

    /**
     * A one-line warning for services that are broken, or null when there is none.
     * Jev only counts when one of its features ([jevEnds], [jevCheck]) is on, and the
     * sentence names what those features lose.
     */
    fun serviceWarning(
        mt: ServiceCall?, jev: ServiceCall?,
        jevEnds: Boolean, jevCheck: Boolean,
        nowMono: Long, nowWall: Long
    ): String? {
        val mtBad = bad(mt)
        val jevBad = (jevEnds || jevCheck) && bad(jev)
        val parts = mutableListOf<String>()
        if (mtBad) parts.add("⚠ 翻译：" + reason(mt!!, false, nowMono, nowWall))
        if (jevBad) {
            val effects = buildList {
                if (jevEnds) add("断句改按停顿")
                if (jevCheck) add("译文不检查")
                // Index 0 puts "翻译照常" ahead of the Jev effects.
                if (mt?.ok == true && !mtBad) add(0, "翻译照常") // Jev broke, translate didn't: say so
            }
            parts.add("⚠ Jev " + reason(jev!!, true, nowMono, nowWall) + " · " + effects.joinToString("，"))
        }
        // With no broken service the list is empty, giving null.
        return parts.joinToString("  ·  ").ifEmpty { null }
    }

    /**
     * Yellow counts as broken here too, so a limited call warns. A null call never warns.
     */
    private fun bad(c: ServiceCall?) = c != null && light(c, true).let { it == Light.RED || it == Light.YELLOW }
}
