/*
 * Unit tests for ServiceStatus's pure functions, which turn ServiceCall results, JevLimit values
 * and feature flags into a status light, the Jev call to show, a reason text and a combined
 * warning line.
 */
package io.github.qualeren.simulsub

import io.github.qualeren.simulsub.ServiceStatus.Light
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ServiceStatusTest {
    /**
     * Builds a call with 0 as its last argument; the key-problem case builds its own call.
     */
    private fun call(ok: Boolean, http: Int, error: String? = null, limit: JevLimit? = null) = ServiceCall(ok, http, error, limit, 0)

    @Test
    fun `the light is grey when off or unused, yellow when limited even if ok, else green or red, and a pause shows as a 429`() {
        val limit = JevLimit(5, null, false)
        assertEquals(listOf(Light.GREY, Light.GREY, Light.YELLOW, Light.YELLOW, Light.GREEN, Light.RED), listOf(
            ServiceStatus.light(call(true, 200), false), ServiceStatus.light(null, true),
            ServiceStatus.light(call(true, 200, limit = limit), true), ServiceStatus.light(call(false, 429), true),
            ServiceStatus.light(call(true, 200), true), ServiceStatus.light(call(false, 500), true)))
        // An ok call shown together with a limit becomes a 429 that carries that limit.
        assertEquals(429 to limit, ServiceStatus.jevShown(call(true, 200), limit, null, 3)!!.let { it.http to it.limit })
        // A failed 429 call is shown with the limit given in the third argument.
        assertEquals(limit, ServiceStatus.jevShown(call(false, 429), null, limit, 0)!!.limit)
    }

    @Test
    fun `a reason puts a limit and its resume time first, a key problem before other limits, then each failure kind`() {
        // A fixed 09:00 local time makes the resume times predictable; two is five hours later,
        // 14:00.
        val now = ZonedDateTime.of(2030, 1, 15, 9, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli()
        val two = now + 5 * 3_600_000L
        fun reason(c: ServiceCall, jev: Boolean = true) = ServiceStatus.reason(c, jev, 100, now)
        assertEquals("免费额度已用完，预计 14:00 可重试", reason(call(false, 429, limit = JevLimit(200, two, true))))
        // When the resume time is a day later, the time gets the prefix 明天.
        assertEquals("请求受限，预计 明天 14:00 可重试", reason(call(false, 429, limit = JevLimit(200, two + 86_400_000, false))))
        assertEquals("请求受限，下一句重试", reason(call(true, 200, limit = JevLimit(100, two, false))))
        // The trailing true marks a key problem.
        assertEquals("key 无效或没有权限", reason(ServiceCall(false, 401, null, null, 0, true)))
        assertEquals("请求受限", reason(call(false, 429), false))
        assertEquals("服务出错（HTTP 502）", reason(call(false, 502)))
        // The same failed 200 call reads differently for Jev and for the translator.
        assertEquals("回答无法使用", reason(call(false, 200)))
        assertEquals("没有得到译文", reason(call(false, 200), false))
        // HTTP 0 means no response came, and the error text chooses between timeout, busy and
        // connection failure.
        assertEquals("响应超时", reason(call(false, 0, "no content in 5000ms")))
        assertEquals("请求太多，没有发出", reason(call(false, 0, "busy")))
        assertEquals("网络连不上", reason(call(false, 0, "java.net.ConnectException")))
        assertNull(reason(call(true, 200)))
    }

    @Test
    fun `the warning counts Jev only when a feature uses it and names what those features lose`() {
        val ok = call(true, 200)
        val bad = call(false, 500)
        assertNull(ServiceStatus.serviceWarning(ok, bad, false, false, 0, 0))
        // With both feature flags set, a failing Jev costs pause-based cutting and the translation
        // check; with only the fourth flag set, as below, just the check is named.
        assertEquals("⚠ Jev 服务出错（HTTP 500） · 翻译照常，断句改按停顿，译文不检查", ServiceStatus.serviceWarning(ok, bad, true, true, 0, 0))
        assertEquals("⚠ 翻译：服务出错（HTTP 500）  ·  ⚠ Jev 请求受限，稍后重试 · 译文不检查",
            ServiceStatus.serviceWarning(bad, call(false, 429), false, true, 0, 0))
        assertNull(ServiceStatus.serviceWarning(ok, ok, true, true, 0, 0))
    }
}
