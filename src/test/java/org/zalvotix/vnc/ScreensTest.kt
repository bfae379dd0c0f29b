/*
 * Robolectric UI tests that launch MainActivity and drive Home and Settings by visible texts and
 * content descriptions, stepping the clock 100 ms after every action. Each test ends by reading
 * what was stored: VncCore's password or port, Look's palette or the "lc" preferences.
 */
package org.zalvotix.vnc

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.admin.ui.Look

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Home and the screen switcher poll in endless delay loops, so the test clock is moved by hand.
    @Before fun handClock() { rule.mainClock.autoAdvance = false; frames() }
    private fun frames() = rule.mainClock.advanceTimeBy(100)

    /**
     * The gear is found by its "Settings" description; frames then lets the screen change land.
     */
    private fun openSettings() { rule.onNodeWithContentDescription("Settings").performClick(); frames() }

    @Test fun opensOnHomeAndTheGearLeadsToSettingsAndBack() {
        rule.onNodeWithText("VNC is off").assertExists()
        openSettings()
        rule.onNodeWithText("Only my home network").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        frames()
        rule.onNodeWithText("VNC is off").assertExists()
    }

    @Test fun passwordCardChecksTheTextBeforeSavingAndShowsItOnRequest() {
        // The password is the only editable field on Home, so this matcher finds exactly it.
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("")
        frames()
        rule.onNodeWithText("A password keeps others on your network out").assertExists()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // Nine characters bring the 8-character note; exactly eight enable Save.
        field.performTextReplacement("abcdefghi")
        frames()
        rule.onNodeWithText("VNC uses the first 8 characters only: keep it to 8").assertExists()
        field.performTextReplacement("abcd1234")
        frames()
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        frames()
        // Once saved, Save turns off again and the text stays hidden until Show password is
        // tapped.
        assertEquals("abcd1234", VncCore.password)
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("abcd1234").assertDoesNotExist()
        rule.onNodeWithContentDescription("Show password").performClick()
        frames()
        rule.onNodeWithText("abcd1234").assertExists()
    }

    // A tall screen shows the theme card without scrolling (a scroll never settles on the hand-moved clock).
    @Config(qualifiers = "w400dp-h3000dp")
    @Test fun aThemeChipAppliesAtOnceAndIsStored() {
        // The chip needs no save: Look.palette changes at once and the id is written under
        // "theme".
        openSettings()
        rule.onNodeWithText("Ocean").performClick()
        frames()
        assertEquals("ocean", Look.palette.id)
        val prefs = rule.activity.getSharedPreferences("lc", Context.MODE_PRIVATE)
        assertEquals("ocean", prefs.getString("theme", null))
    }

    @Test fun portCardRefusesPortsOutOfRange() {
        openSettings()
        val field = rule.onNode(hasSetTextAction())
        // 80 is below 1024, so the range note shows and Save stays off; 5901 passes and reaches
        // VncCore.port on the click, before any frame.
        field.performTextReplacement("80")
        frames()
        rule.onNodeWithText("A number from 1024 to 65535").assertExists()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        field.performTextReplacement("5901")
        frames()
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        assertEquals(5901, VncCore.port)
    }
}
