/*
 * Converts between Kotlin values and JSON text through org.json. encode maps maps, iterables and
 * scalars to org.json objects via toJson. parse reads one value with JSONTokener and rejects
 * trailing non-whitespace. fromJson then turns the result into mutable String-keyed maps and
 * lists. JSONException is rethrown as IOException.
 */
package io.github.qualeren.simulsub

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** 基于 org.json 的 JSON 编解码。
 *  数字：Int/Long 原样写出，其它数字转成 Double；NaN/Infinity 写成 null。
 *  解析错误统一抛 IOException。 */
internal object Json {
    // 标量借 JSONArray 编码后去掉外层方括号
    fun encode(v: Any?): String = when (v) {
        is Map<*, *>, is Iterable<*> -> toJson(v).toString()
        else -> JSONArray().put(toJson(v)).toString().removePrefix("[").removeSuffix("]")
    }

    /**
     * Map keys go through toString, so distinct keys with equal text overwrite each other. NaN
     * fails the abs check, so it becomes null. Unknown types are written as their toString text.
     */
    private fun toJson(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), toJson(x)) } }
        is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
        // Int/Long 须在 Number 之前匹配，否则会被转成 Double
        is String -> v
        is Boolean -> v
        is Int -> v
        is Long -> v
        is Number -> { val d = v.toDouble(); if (kotlin.math.abs(d) <= Double.MAX_VALUE) d else JSONObject.NULL }
        else -> v.toString()
    }

    fun parse(s: String): Any? {
        return try {
            val t = JSONTokener(s)
            // nextClean returns 0 at end of input, so only trailing whitespace passes; "{} x"
            // fails.
            val v = t.nextValue()
            // 值之后只允许空白
            if (t.more() && t.nextClean() != 0.toChar()) throw IOException("trailing data after JSON")
            fromJson(v)
        } catch (e: JSONException) {
            throw IOException("bad JSON: ${e.message}")
        }
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        // A JSON null member stays in the map as a key with a null value.
        null, JSONObject.NULL -> null
        is JSONObject -> mutableMapOf<String, Any?>().also { m ->
            val it = v.keys(); while (it.hasNext()) { val k = it.next() as String; m[k] = fromJson(v.get(k)) }
        }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        else -> v
    }
}
