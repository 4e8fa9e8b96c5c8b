/*
 * Tests the translator settings rules. They cover turning a typed address into an https chat
 * endpoint, validating the User-Agent and extra headers with the first fault named, reading stored
 * headers back, and saving the key. The Keychain test writes through Keychain and reads back with
 * the macOS security tool directly. The saveByok test relies on a key with a line break failing to
 * store, so the earlier settings stay.
 */
package io.github.qualeren.simulsub

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MtRulesTest {
    @Test
    fun `chatUrl makes an https chat endpoint or says what is wrong`() {
        // Whitespace and the trailing slash are trimmed, the host is lowercased, the port is kept,
        // and a path already ending in chat/completions is not extended.
        assertEquals("https://h.example:8443/api/v1/chat/completions",
            ByokTranslator.chatUrl(" https://H.example:8443/api/v1/chat/completions/ ").second)
        // A bare host gets /v1/chat/completions appended.
        assertEquals("https://h.example/v1/chat/completions", ByokTranslator.chatUrl("https://h.example").second)
        for ((input, why) in listOf(
            "" to "还没填地址",
            "https://h .example" to "地址格式不对",
            "http://h.example/v1" to "地址要以 https:// 开头",
            "https:///v1" to "地址里没有域名",
            "https://u@h.example/v1" to "地址里不要带用户名、?参数 或 #",
            "https://h.example:0/v1" to "端口号不对",
        )) assertEquals(why to null, ByokTranslator.chatUrl(input), input)
    }

    @Test
    fun `badAdvanced names the first fault of the User-Agent and the headers`() {
        fun bad(vararg h: Pair<String, String>, ua: String = "") = ByokService.badAdvanced(ua, h.toList())
        // A tab in a header value passes, as do parentheses and a slash in the User-Agent, while a
        // tab in the User-Agent fails.
        assertNull(bad("X-A" to "1\t2", ua = "UA/1 (x)"))
        assertEquals("User-Agent 里只能有英文字母、数字、空格和常见符号", bad(ua = "UA\t1"))
        assertEquals("请求头名字不能空着", bad("" to "1"))
        assertEquals("请求头名字「X A」只能用英文字母、数字和 - _ 等符号，不能有空格或冒号", bad("X A" to "1"))
        assertEquals("Authorization 由 API Key 自动生成，不能在这里填", bad("authorization" to "1"))
        assertEquals("User-Agent 请填在上面的框里", bad("User-Agent" to "1"))
        assertEquals("「Cookie」由 App 自己设置，不能改", bad("Cookie" to "1"))
        assertEquals("「X-A」的值里有换行或中文等字符，请求头里放不下", bad("X-A" to "1\n2"))
        // Duplicate names are compared without regard to case.
        assertEquals("「X-A」填了两次", bad("X-A" to "1", "x-a" to "2"))
        // Twenty-one headers exceed the limit of 20.
        assertEquals("请求头最多 20 个", bad(*Array(21) { "X-$it" to "" }))
    }

    @Test
    fun `parseHeaders reads back stored headers, dropping invalid ones and bad JSON`() {
        val stored = ByokService.storeHeaders(listOf("X-A" to "1", "Host" to "h", "X-B" to "1\n2", "X-C" to ""))
        // Read back, Host and the value with a line break are gone, while an empty value is kept.
        assertEquals(listOf("X-A" to "1", "X-C" to ""), ByokService.parseHeaders(stored))
        // Truncated JSON yields an empty list, not an exception.
        assertEquals(emptyList(), ByokService.parseHeaders("[[\"X-A\""))
    }

    @Test
    fun `Keychain stores a value with quotes and backslashes intact, and deleting a missing item succeeds`() {
        // A value mixing escaped double quotes, single quotes, a dollar sign and a trailing
        // backslash.
        val v = "a\\\"b 'c' \$d\\"
        assertTrue(Keychain.set("test:quote", v))
        // Read past Keychain's cache, as a later run of the program would.
        val p = ProcessBuilder("/usr/bin/security", "find-generic-password", "-s", "SimulSub", "-a", "test:quote", "-w").start()
        assertEquals("$v\n", p.inputStream.readBytes().decodeToString())
        // Deleting twice succeeds both times, so a missing item is not an error.
        assertTrue(Keychain.set("test:quote", null))
        assertTrue(Keychain.set("test:quote", null))
    }

    @Test
    fun `saveByok writes nothing when the key cannot be stored`() {
        // A first save that succeeds, giving a known state to compare against.
        assertTrue(prefs.saveByok("https://a.example/v1", "m", "k1", "", emptyList()))
        val before = prefs.byokService()
        // A line break ends security -i's command line inside the quoted key, so the write fails.
        assertFalse(prefs.saveByok("https://b.example/v1", "n", "k\n2", "UA", listOf("X-A" to "1")))
        assertEquals(before, prefs.byokService())
    }
}
