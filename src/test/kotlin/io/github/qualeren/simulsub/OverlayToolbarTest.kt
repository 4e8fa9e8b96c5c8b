/*
 * Renders the toolbar composable returned by OverlayWindowToolbarView, wired to the shared prefs
 * and to fresh mutable states, and checks the A+ and 锁定 buttons through those states and prefs.
 */
package io.github.qualeren.simulsub

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class OverlayToolbarTest {
    @Test
    fun `the toolbar's A+ grows the text and 锁定 locks the card and hides the bar`() = runComposeUiTest {
        prefs.textSp = 13f
        val locked = mutableStateOf(false)
        val toolbar = mutableStateOf(true)
        setContent {
            OverlayWindowToolbarView(OverlayState(), prefs, {}, 1f, locked, toolbar,
                mutableIntStateOf(0), mutableIntStateOf(0), mutableIntStateOf(0))()
        }
        onNodeWithText("A+").performClick()
        // One click takes the text size from 13 to 15 sp.
        assertEquals(15f, prefs.textSp)
        onNodeWithText("锁定").performClick()
        assertTrue(locked.value)
        assertFalse(toolbar.value)
    }
}
