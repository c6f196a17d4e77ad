/*
 * Drives the real MainActivity under Robolectric and checks the clock screen through Compose
 * semantics. Each test seeds the app's shared preferences, launches the activity with start(),
 * then reads the merged clock node as a list of texts. When they are shown, the message is the
 * first entry and the countdown line is the last. Time is set by shifting the JVM default zone in
 * at() and advancing the compose test clock one second, and restoreZone puts the zone back after
 * each test. Settings are edited through the gear button, the editable fields in dialog order, and
 * OK or Cancel.
 */
package jp.melmelix.bigclockcountdown

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.ResourceFont
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class DigitalClockTest {
    /**
     * An empty rule is used because each test launches its own activity through ActivityScenario
     * rather than setting content on the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The zone is captured at construction so that restoreZone can undo the zone changes made by
     * at(), which would otherwise leak into later tests.
     */
    private val zone = TimeZone.getDefault()
    /**
     * This is the preferences file the activity reads at launch and writes on OK, so seeding and
     * saved() both go through it.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("big_clock_prefs", Context.MODE_PRIVATE)

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun start(vararg saved: Pair<String, String>): ActivityScenario<MainActivity> {
        // commit() writes synchronously, so the values are stored before the activity launches and
        // reads them.
        prefs.edit().apply { saved.forEach { (key, value) -> putString(key, value) } }.commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    // The app reads LocalTime.now(): moving the default zone sets the local clock to hh:mm, and the
    // next tick shows it. Waiting out a minute's last seconds keeps it from rolling over before that.
    private fun at(hour: Int, minute: Int): List<String> {
        while (LocalTime.now().second >= 58) Thread.sleep(100)
        val utc = LocalTime.now(ZoneOffset.UTC)
        // This is the offset in minutes from UTC that makes local time hour:minute, folded into
        // -720..719. For example, with 10:00 wanted and UTC at 14:30, 600 - 870 + 720 = 450,
        // floorMod gives 450, and 450 - 720 = -270, which is UTC-04:30.
        val offset = Math.floorMod(hour * 60 + minute - utc.hour * 60 - utc.minute + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
        compose.mainClock.advanceTimeBy(1000)
        return clockTexts()
    }

    // The tappable clock area merges the message, the digits and the countdown line into one node.
    private fun clockNode() = compose.onNode(hasClickAction() and hasText(":"))

    /**
     * Each character of hh:mm:ss is its own text entry; a test with an empty message expects the
     * first entry to be a single digit. A clock with no message and no countdown line therefore
     * has exactly 8 entries.
     */
    private fun clockTexts() = clockNode().fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }

    private fun layoutOf(node: SemanticsNodeInteraction): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        // The action fills the list it is given, and single() requires exactly one layout for the
        // node.
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single()
    }

    /**
     * The field order is message, countdown prefix, deadline, and after-deadline message, as
     * checked against the stored defaults in the settings test.
     */
    private fun fields() = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.EditableText].text }

    private fun saveSettings(vararg values: String) {
        compose.onNodeWithText("⚙").performClick()
        // Field i receives values[i]. Fields beyond the values passed keep their current text.
        values.forEachIndexed { i, value -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(value) }
        compose.onNodeWithText("OK").performClick()
    }

    /**
     * A key that was never written yields null.
     */
    private fun saved() = listOf("message", "countdown_prefix", "deadline_time", "after_deadline_message")
        .map { prefs.getString(it, null) }

    @Test
    fun startShowsTickingYellowClockInDigitFontsAndGear() {
        start()
        val now = LocalTime.now()
        val shown = LocalTime.parse(Regex("\\d\\d:\\d\\d:\\d\\d").find(clockTexts().joinToString(""))!!.value)
        // One second of slack allows for a tick landing between reading now and reading the
        // screen.
        assertTrue(shown.toSecondOfDay() - now.toSecondOfDay() in -1..1)
        assertTrue(at(10, 0).joinToString("").contains(Regex("10:00:\\d\\d")))
        // The first unmerged node containing ":" is taken as a piece of the digit display, and its
        // style is read from its layout.
        val style = layoutOf(compose.onAllNodesWithText(":", useUnmergedTree = true)[0]).layoutInput.style
        assertEquals(Color.Yellow, style.color)
        val fonts = (style.fontFamily as FontListFontFamily).fonts.map { (it as ResourceFont).resId }
        assertEquals(listOf(R.font.ds_digib, R.font.ds_digit), fonts)
        compose.onNodeWithText("⚙").assertExists()
    }

    @Test
    fun countdownCountsToDefaultDeadline() {
        start()
        // With the default deadline of 08:30, at 08:20 the countdown reads 9 minutes and some
        // seconds. It reads exactly 10 minutes only when the seconds are zero.
        assertTrue(at(8, 20).last().matches(Regex("遅刻まで (9 分 \\d\\d|10 分 00) 秒")))
    }

    @Test
    fun lateMessageReplacesCountdownAfterDeadline() {
        start()
        // 08:45 falls inside the 30 minutes after 08:30, so the late message replaces the
        // countdown.
        assertEquals("遅刻です", at(8, 45).last())
    }

    @Test
    fun lateWindowIsHalfOpenThirtyMinutesAndWrapsPastMidnight() {
        start("deadline_time" to "23:50", "after_deadline_message" to "遅れ")
        // The window starts at the deadline itself and runs 30 minutes to 00:20, crossing
        // midnight.
        assertEquals("遅れ", at(23, 50).last())
        assertEquals("遅れ", at(0, 19).last())
        // From 00:20 the next deadline is 23:50, 1410 minutes ahead, so the countdown shows 1409
        // minutes and some seconds, or 1410 minutes when the seconds are zero.
        assertTrue(at(0, 20).last().matches(Regex("遅刻まで 1(409 分 \\d\\d|410 分 00) 秒")))
        assertTrue(at(23, 49).last().matches(Regex("遅刻まで (0 分 \\d\\d|1 分 00) 秒")))
    }

    @Test
    fun messageLineShowsAboveClockWithSmallerBracketsWhenLong() {
        start("message" to "会議（本館）と(予定(a)b)x(").use {
            val message = clockNode().fetchSemanticsNode().config[SemanticsProperties.Text].first()
            // In the long message the full-width group and the ASCII group from its first "(" to
            // the first ")" get styles. The unmatched trailing "(" does not.
            assertEquals(listOf("（本館）", "(予定(a)"), message.spanStyles.map { message.text.substring(it.start, it.end) })
        }
        start("message" to "会議(本館)").use {
            val message = clockNode().fetchSemanticsNode().config[SemanticsProperties.Text].first()
            assertEquals("会議(本館)", message.text)
            // The short message gets no bracket styles, even though it contains an ASCII group.
            assertTrue(message.spanStyles.isEmpty())
        }
    }

    // Text is measured for real only in native graphics mode.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun messageLineShrinksWhileOverflowingAndIsAbsentWhenEmpty() {
        fun messageSize(message: String) = start("message" to message).use {
            layoutOf(compose.onNodeWithText(message, useUnmergedTree = true)).layoutInput.style.fontSize.value
        }
        // A 40-character message overflows and ends with a smaller font than a single character.
        assertTrue(messageSize("あ".repeat(40)) < messageSize("あ"))
        // An empty message leaves no message entry, so the list starts with a clock digit.
        start("message" to "").use { assertTrue(clockTexts().first().matches(Regex("\\d"))) }
    }

    @Test
    fun tapTogglesMessageAndCountdownAndSurvivesRecreation() {
        val scenario = start("message" to "会議")
        // The first tap hides both the message and the countdown, leaving only the 8 clock
        // entries.
        clockNode().performClick()
        assertEquals(8, clockTexts().size)
        clockNode().performClick()
        assertEquals("会議", clockTexts().first())
        // The third tap hides both again, and recreate() checks that this hidden state is
        // restored.
        clockNode().performClick()
        scenario.recreate()
        assertEquals(8, clockTexts().size)
    }

    @Test
    fun settingsOkSavesNormalisedValuesAndUpdatesScreen() {
        start("message" to "古い")
        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("Settings").assertExists()
        assertEquals(listOf("古い", "遅刻", "08:30", "遅刻です"), fields())
        // Spaces are trimmed, and full-width brackets in the message become ASCII. The blank
        // prefix and the empty after-deadline message fall back to their defaults, and "8:5" is
        // padded to "08:05".
        saveSettings(" 会議（本館） ", " ", "8:5", "")
        assertEquals(listOf("会議(本館)", "遅刻", "08:05", "遅刻です"), saved())
        compose.onNodeWithText("Settings").assertDoesNotExist()
        assertEquals("会議(本館)", clockTexts().first())
        assertEquals("遅刻です", at(8, 5).last())
    }

    @Test
    fun settingsCancelOrBackDiscardsEdits() {
        start("message" to "古い")
        compose.onNodeWithText("⚙").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("新しい")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("⚙").performClick()
        assertEquals("古い", fields()[0])
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("新しい")
        Espresso.pressBack()
        compose.onNodeWithText("Settings").assertDoesNotExist()
        assertEquals("古い", clockTexts().first())
        assertEquals("古い", prefs.getString("message", null))
    }

    @Test
    fun settingsFallBackOnUnparsableDeadlineAndKeepFullWidthOutsideMessage() {
        start()
        saveSettings("（本館）", "（仮）", "12:00", "（後）")
        // Full-width brackets are converted only in the message. The other fields keep them.
        assertEquals(listOf("(本館)", "（仮）", "12:00", "（後）"), saved())
        saveSettings("", "", "25:00")
        // An unparsable deadline stores the default 08:30 and does not keep the previous 12:00.
        assertEquals("08:30", prefs.getString("deadline_time", null))
        saveSettings("", "", "12:00")
        saveSettings("", "", "8.30")
        assertEquals("08:30", prefs.getString("deadline_time", null))
    }

    @Test
    fun newStartReadsSavedSettingsWithUnparsableDeadlineAsDefault() {
        start("message" to "会議", "countdown_prefix" to "出発", "deadline_time" to "25:00", "after_deadline_message" to "遅れ")
        assertEquals("会議", clockTexts().first())
        // The stored "25:00" is read as the default 08:30, so 08:20 counts down with the saved
        // prefix and 08:40 is late.
        assertTrue(at(8, 20).last().matches(Regex("出発まで (9 分 \\d\\d|10 分 00) 秒")))
        assertEquals("遅れ", at(8, 40).last())
    }

    @Test
    fun previewDrawsTheClockUnderTheTheme() {
        // The content is replaced with the preview composable, which still shows the saved message
        // and follows the shifted clock.
        start("message" to "会議").onActivity { it.setContent { DigitalClockPreview() } }
        assertEquals("会議", clockTexts().first())
        assertTrue(at(10, 0).joinToString("").contains(Regex("10:00:\\d\\d")))
    }
}
