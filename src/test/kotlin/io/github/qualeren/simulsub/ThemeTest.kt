/*
 * Checks that clicking 夜间 and 白天 switches c.dark. The test copies c.dark out of composition on
 * every recomposition, starting from the light preference.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ThemeTest {
    @Test
    fun `夜间 and 白天 switch the window's colours at once`() = runComposeUiTest {
        prefs.theme = "light"
        var dark: Boolean? = null
        setContent { Column { with(ThemeSegment) { theme() }; dark = c.dark } }
        assertEquals(false, dark)
        onNodeWithText("夜间").performClick()
        waitForIdle()
        assertEquals(true, dark)
        onNodeWithText("白天").performClick()
        waitForIdle()
        assertEquals(false, dark)
    }
}
