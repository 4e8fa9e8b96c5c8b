/*
 * Exercises SetupOrder's probe tickets and version-gated publishing. A ticket is refused for a key
 * whose result is already known, for a key whose probe is running, and for a version other than
 * the current one. A probe for a new key voids the running one. byokSaved voids the running
 * ticket, while changed does not. publish runs only for the current version and never after close.
 */
package io.github.qualeren.simulsub

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SetupOrderTest {
    @Test
    fun `a probe ticket counts only while its probe runs, and a result, even null, is kept per key`() {
        val o = SetupOrder<String, Int>()
        val t = o.beginProbe("a", 0)!!
        assertNull(o.beginProbe("a", 0))
        // Still at version 0 here, so version 1 is refused; after changed() and byokSaved() below,
        // the version is 2.
        assertNull(o.beginProbe("b", 1))
        assertTrue(o.endProbe("a", t, null))
        assertTrue(o.knows("a"))
        assertNull(o.beginProbe("a", 0))
        // A probe for another key replaces the running one.
        val tb = o.beginProbe("b", 0)!!
        val tc = o.beginProbe("c", 0)!!
        assertFalse(o.endProbe("b", tb, 1))
        // changed() leaves the running probe alone; byokSaved() voids it.
        assertTrue(o.changed())
        assertTrue(o.current(tc))
        assertTrue(o.byokSaved())
        assertFalse(o.current(tc))
        val again = o.beginProbe("c", 2)!!
        assertFalse(o.endProbe("c", tc, 2))
        assertTrue(o.endProbe("c", again, 3))
        assertEquals(3, o.result("c"))
    }

    @Test
    fun `publish runs only for the newest version and nothing runs after close`() {
        val o = SetupOrder<String, Int>()
        var runs = 0
        assertTrue(o.publish(0) { runs++; true })
        o.changed()
        assertFalse(o.publish(0) { runs++; true })
        assertTrue(o.publish(1) { runs++; true })
        o.close()
        assertFalse(o.changed())
        assertFalse(o.publish(1) { runs++; true })
        assertEquals(2, runs)
    }
}
