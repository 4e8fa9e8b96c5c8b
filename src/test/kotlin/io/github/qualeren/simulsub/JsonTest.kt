/*
 * Tests the JSON helper's two halves: encoding numbers, strings, null, booleans and nested maps
 * and lists, and parsing back into plain Kotlin maps and lists, with malformed or trailing input
 * thrown as IOException.
 */
package io.github.qualeren.simulsub

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class JsonTest {
    @Test
    fun `encode keeps integers, writes other numbers as doubles and non-finite ones as null`() {
        // A Long beyond Int range stays an integer, 1.5f becomes 1.5, and NaN and infinity become
        // null.
        assertEquals("""[1,5000000000,1.5,null,"x\"",null,true,{"k":[]}]""",
            Json.encode(listOf(1, 5_000_000_000L, 1.5f, Double.NaN, "x\"", null, true, mapOf("k" to emptyList<Int>()))))
        assertEquals("\"s\"", Json.encode("s"))
        assertEquals("null", Json.encode(Double.POSITIVE_INFINITY))
    }

    @Test
    fun `parse gives maps, lists and null, and rejects bad JSON and trailing data`() {
        // Trailing whitespace is accepted but trailing tokens are not, and whole numbers come back
        // as Int.
        assertEquals(mapOf("a" to listOf(1, null, "x"), "b" to mapOf("c" to true)), Json.parse("""{"a":[1,null,"x"],"b":{"c":true}} """))
        assertFailsWith<IOException> { Json.parse("""{"a":1} x""") }
        assertFailsWith<IOException> { Json.parse("{bad") }
    }
}
