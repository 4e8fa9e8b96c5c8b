/*
 * Supported languages, each with a code and Chinese and English display names.
 */
package io.github.qualeren.simulsub

/**
 * 语言标识。
 */
enum class Lang(val code: String, val zh: String, val en: String) {
    ZH("zh", "中文", "Chinese"),
    EN("en", "英语", "English"),
    JA("ja", "日语", "Japanese"),
    KO("ko", "韩语", "Korean");

    companion object {
        /** 原文语言可选列表（含 null 项） */
        val SOURCES: List<Lang?> = listOf(JA, EN, null)

        /**
         * Exact, case-sensitive match; null or unknown codes yield null.
         */
        fun of(code: String?): Lang? = entries.firstOrNull { it.code == code }
    }
}
