/*
 * Shows a full-screen digital clock with an optional message line above it and, below it, a
 * countdown to a daily deadline that switches to a late message for a window after the deadline
 * passes. The message, countdown prefix, deadline and late message are read from SharedPreferences
 * into Compose state when DigitalClock first composes, and a settings dialog writes them back. A
 * coroutine refreshes the current time every second, and each refresh recomposes the clock and
 * recomputes the countdown. Font sizes and vertical offsets come from the measured screen size, so
 * the layout runs a second time once that size is known.
 */
package jp.melmelix.bigclockcountdown

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.melmelix.bigclockcountdown.ui.theme.BigClockCountDownTheme
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Preference file name and keys for the four saved settings; the message key has no default
 * constant because an absent or empty message simply hides the message line.
 */
private const val ClockPrefsName = "big_clock_prefs"
private const val ClockPrefsKeyMessage = "message"
private const val ClockPrefsKeyCountdownPrefix = "countdown_prefix"
private const val ClockPrefsKeyDeadlineTime = "deadline_time"
private const val ClockPrefsKeyAfterDeadlineMessage = "after_deadline_message"
/**
 * Defaults used both when a preference is missing and when the matching dialog field is left
 * blank.
 */
private const val DefaultCountdownPrefix = "遅刻"
private const val DefaultDeadlineTime = "08:30"
private const val DefaultAfterDeadlineMessage = "遅刻です"

// Messages longer than this get their parenthesised parts drawn smaller
private const val FirstLineCharThreshold = 11
/**
 * Length in minutes of the window, starting at the deadline, during which the late message is
 * shown instead of the countdown.
 */
private const val LateWindowMinutesAfterDeadline = 30

/**
 * Applied before the message is saved, so stored messages only hold ASCII parentheses.
 */
private fun normalizeParenthesesToHalfWidth(text: String): String =
    text.replace('（', '(').replace('）', ')')

/**
 * Walks the text once; each opening bracket that has a closing bracket of the same kind later in
 * the text starts a span drawn at 0.86 of the base size, and every other character is appended
 * unchanged. For "ab(cd)e", 'a' and 'b' are appended, '(' at index 2 finds ')' at index 5, "(cd)"
 * goes in at the smaller size, i jumps to 6 and 'e' is appended. An opening bracket with no
 * partner is appended as an ordinary character.
 */
private fun buildMessageTextWithShrunkParentheses(
    source: String,
    baseFontSize: TextUnit,
    shrinkParentheses: Boolean
): AnnotatedString = buildAnnotatedString {
    if (!shrinkParentheses) {
        append(source)
    } else {
        var i = 0
        while (i < source.length) {
            val c = source[i]
            val close = when (c) {
                '(' -> ')'
                '（' -> '）'
                else -> null
            }
            if (close != null) {
                // Takes the first matching closing bracket, so "(a(b)c)" shrinks "(a(b)" and
                // leaves "c)" at full size.
                val end = source.indexOf(close, i + 1)
                if (end != -1) {
                    // Whole "(...)" span, including both brackets, at a reduced size
                    withStyle(SpanStyle(fontSize = baseFontSize * 0.86f)) {
                        append(source.substring(i, end + 1))
                    }
                    i = end + 1
                    continue
                }
            }
            append(c)
            i++
        }
    }
}

/**
 * Accepts one or two digits on each side of the colon after trimming, so " 8:5 " becomes 08:05,
 * while "24:00", "8.30" or "830" return null.
 */
private fun parseHhMmToLocalTime(s: String): LocalTime? {
    val match = Regex("^(\\d{1,2}):(\\d{1,2})$").find(s.trim()) ?: return null
    val hour = match.groupValues[1].toIntOrNull() ?: return null
    val minute = match.groupValues[2].toIntOrNull() ?: return null
    if (hour in 0..23 && minute in 0..59) {
        return LocalTime.of(hour, minute)
    }
    return null
}

/**
 * Zero-pads both fields, so 8:05 prints as "08:05"; this is the form the dialog saves.
 */
private fun LocalTime.toHhMmString(): String = String.format("%02d:%02d", hour, minute)

/**
 * True when now lies in the half-open range from the deadline up to deadline plus durationMinutes.
 * With deadline 08:30 and 30 minutes the end is 09:00, so 08:45 is true and 09:00 is false. A
 * duration of zero or of a whole number of days makes end equal the deadline, and the window is
 * then always empty.
 */
private fun isInLateWindow(
    now: LocalTime,
    deadline: LocalTime,
    durationMinutes: Int = LateWindowMinutesAfterDeadline
): Boolean {
    val end = deadline.plusMinutes(durationMinutes.toLong())
    if (end == deadline) {
        return false
    }
    // With deadline 23:50 the end is 00:20, which is before the deadline, so 23:55 matches the
    // first test and 00:10 the second.
    return if (end.isAfter(deadline)) {
        !now.isBefore(deadline) && now.isBefore(end)
    } else {
        // The window wraps past midnight
        !now.isBefore(deadline) || now.isBefore(end)
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DigitalClock pads itself for the navigation bar, so it is drawn edge to edge.
        enableEdgeToEdge()
        setContent {
            BigClockCountDownTheme {
                DigitalClock()
            }
        }
    }
}

/**
 * Renders the same composable, so it also reads SharedPreferences through LocalContext.
 */
@Preview(showBackground = true)
@Composable
fun DigitalClockPreview() {
    BigClockCountDownTheme {
        DigitalClock()
    }
}

/**
 * Holds all settings and clock state locally; nothing is passed in except the modifier applied to
 * the outer box.
 */
@Composable
fun DigitalClock(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(ClockPrefsName, Context.MODE_PRIVATE) }

    // Each setting is read from SharedPreferences once, on the first composition, because remember
    // has no key; the dialog's OK handler is what updates both the file and this state afterwards.
    var message by remember { mutableStateOf(prefs.getString(ClockPrefsKeyMessage, "") ?: "") }
    var countdownPrefix by remember { mutableStateOf(prefs.getString(ClockPrefsKeyCountdownPrefix, DefaultCountdownPrefix) ?: DefaultCountdownPrefix) }
    var deadlineTime by remember { mutableStateOf(prefs.getString(ClockPrefsKeyDeadlineTime, DefaultDeadlineTime) ?: DefaultDeadlineTime) }
    var afterDeadlineMessage by remember { mutableStateOf(prefs.getString(ClockPrefsKeyAfterDeadlineMessage, DefaultAfterDeadlineMessage) ?: DefaultAfterDeadlineMessage) }

    // Re-parsed only when the stored string changes; a string that fails to parse falls back to
    // 08:30.
    val deadline: LocalTime = remember(deadlineTime) {
        parseHhMmToLocalTime(deadlineTime) ?: LocalTime.of(8, 30)
    }

    // Draft values edited by the dialog; they are copied from the live settings when the gear
    // opens, so Cancel leaves the live settings untouched.
    var showEditDialog by remember { mutableStateOf(false) }
    var editMessage by remember { mutableStateOf("") }
    var editCountdownPrefix by remember { mutableStateOf(DefaultCountdownPrefix) }
    var editDeadlineTime by remember { mutableStateOf(DefaultDeadlineTime) }
    var editAfterDeadlineMessage by remember { mutableStateOf(DefaultAfterDeadlineMessage) }

    // Each tick reads the system clock again rather than adding a second, so time lost in delay
    // does not build up; each write recomposes the whole clock.
    var currentTime by remember { mutableStateOf(LocalTime.now()) }
    // Saveable, unlike the settings, so the toggle survives a configuration change while the
    // settings are reloaded from SharedPreferences.
    var showRemaining by rememberSaveable { mutableStateOf(true) }
    // Keyed on Unit, so the loop starts once and is cancelled when DigitalClock leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            currentTime = LocalTime.now()
        }
    }
    val dsDigitFamily =
        FontFamily(
            Font(R.font.ds_digib, weight = FontWeight.Normal),
            Font(R.font.ds_digit, weight = FontWeight.Normal),
        )
    // Always two characters, so indexing [0] and [1] in the digit cells below cannot go out of
    // range.
    val hh = currentTime.hour.toString().padStart(2, '0')
    val mm = currentTime.minute.toString().padStart(2, '0')
    val ss = currentTime.second.toString().padStart(2, '0')
    // Next occurrence of the deadline: today if still ahead, otherwise tomorrow
    val now = LocalTime.now()
    val today = LocalDate.now()
    val tomorrow = today.plusDays(1)
    // At exactly the deadline the target is already tomorrow. With now 07:15:20 and deadline 08:30
    // the target is today 08:30, leaving 1 h 14 m 40 s; at 08:31 it is tomorrow 08:30.
    val targetDateTime = if (now.isBefore(deadline)) {
        LocalDateTime.of(today, deadline)
    } else {
        LocalDateTime.of(tomorrow, deadline)
    }
    val duration = Duration.between(LocalDateTime.now(), targetDateTime)
    // Hours are folded into the minute count, so 1 h 14 m 40 s gives 74 minutes and 40 seconds.
    val totalMinutes = duration.toMinutes()
    val seconds = duration.toSeconds() % 60
    // Zero until the first layout pass reports the size; later code treats zero as not yet
    // measured.
    var boxWidthPx by remember { mutableStateOf(0f) }
    var boxHeightPx by remember { mutableStateOf(0f) }
    val density = LocalDensity.current

    if (showEditDialog) {
        val scrollState = rememberScrollState()
        // OK trims every field and converts full-width parentheses in the message to ASCII. A
        // blank prefix or late message falls back to its default, and an unparsable deadline falls
        // back to the default time. The deadline is stored in canonical form, so "8:5" is saved as
        // "08:05". apply() writes the file asynchronously, so the state is also set directly and
        // the screen updates without waiting.
        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val normalizedMessage = normalizeParenthesesToHalfWidth(editMessage.trim())
                    val normalizedPrefix = editCountdownPrefix.trim().ifEmpty { DefaultCountdownPrefix }
                    val parsedDeadline = parseHhMmToLocalTime(editDeadlineTime) ?: parseHhMmToLocalTime(DefaultDeadlineTime) ?: LocalTime.of(8, 30)
                    val normalizedDeadline = parsedDeadline.toHhMmString()
                    val normalizedAfter = editAfterDeadlineMessage.trim().ifEmpty { DefaultAfterDeadlineMessage }

                    prefs.edit()
                        .putString(ClockPrefsKeyMessage, normalizedMessage)
                        .putString(ClockPrefsKeyCountdownPrefix, normalizedPrefix)
                        .putString(ClockPrefsKeyDeadlineTime, normalizedDeadline)
                        .putString(ClockPrefsKeyAfterDeadlineMessage, normalizedAfter)
                        .apply()

                    message = normalizedMessage
                    countdownPrefix = normalizedPrefix
                    deadlineTime = normalizedDeadline
                    editDeadlineTime = normalizedDeadline
                    afterDeadlineMessage = normalizedAfter
                    showEditDialog = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog = false }) { Text("Cancel") }
            },
            title = { Text("Settings") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                ) {
                    // Not single-line, but the message is drawn on one line, with shrinking
                    // applied when it overflows.
                    OutlinedTextField(
                        value = editMessage,
                        onValueChange = { editMessage = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Message") }
                    )
                    OutlinedTextField(
                        value = editCountdownPrefix,
                        onValueChange = { editCountdownPrefix = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Countdown prefix") },
                        placeholder = { Text(DefaultCountdownPrefix) },
                        singleLine = true
                    )
                    // Free text; it is only validated when OK is pressed.
                    OutlinedTextField(
                        value = editDeadlineTime,
                        onValueChange = { editDeadlineTime = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Deadline") },
                        placeholder = { Text(DefaultDeadlineTime) },
                        supportingText = { Text("HH:MM") },
                        singleLine = true
                    )
                    // Not single-line; the late message is shown in at most two lines.
                    OutlinedTextField(
                        value = editAfterDeadlineMessage,
                        onValueChange = { editAfterDeadlineMessage = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("After-deadline message") },
                        placeholder = { Text(DefaultAfterDeadlineMessage) },
                        supportingText = { Text("Shown after the deadline") }
                    )
                }
            }
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onGloballyPositioned { coords ->
                boxWidthPx = coords.size.width.toFloat()
                // Each layout pass writes the measured size into state, and a change recomposes
                // the children with new font sizes and offsets.
                boxHeightPx = coords.size.height.toFloat()
            }
    ) {
        // Tapping the clock area toggles the message and countdown lines
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .clickable { showRemaining = !showRemaining }
                .padding(horizontal = 16.dp)
        ) {
            // One twelfth of the width, converted to sp; a width of 1080 px gives 90 px.
            // coerceAtLeast keeps the size above zero before measurement.
            val messageFontSize = with(density) { (boxWidthPx.coerceAtLeast(1f) / 12f).toSp() }

            // Largest digit size that fits both the width (7 cells) and the height left over by the text lines
            val fontSize: TextUnit = remember(boxWidthPx, boxHeightPx, message, showRemaining, density) {
                // Placeholder size used until the box has been measured.
                if (boxWidthPx <= 0f || boxHeightPx <= 0f) {
                    120.sp
                } else {
                    // Height reserved for the message line: 1.55 times its font size plus 12 dp,
                    // or nothing when the line is hidden.
                    val messageReservePx = if (showRemaining && message.isNotEmpty()) {
                        with(density) { messageFontSize.toPx() * 1.55f + 12.dp.toPx() }
                    } else 0f
                    // Height reserved for the countdown line, sized from its 1.2x numbers.
                    val countdownReservePx = if (showRemaining) {
                        with(density) { 8.dp.toPx() + (messageFontSize * 1.2f).toPx() * 1.55f + 16.dp.toPx() }
                    } else 0f
                    val availableHeightPx = (boxHeightPx - messageReservePx - countdownReservePx).coerceAtLeast(1f)
                    // Takes the smaller of a width limit (seven cells at 90 percent) and a height
                    // limit (92 percent of the remaining height, divided by the 1.5 vertical
                    // stretch). At density and font scale 1, a 1080 x 2000 box with a message
                    // reserves 151.5 and 191.4 px, leaving 1657.1; the height limit is 1016.4 and
                    // the width limit is 138.9, so the digits get 138.9 sp.
                    minOf(boxWidthPx / 7f * 0.9f, (availableHeightPx * 0.92f / 1.5f).coerceAtLeast(1f)).sp
                }
            }

            val gapPx = with(density) { 8.dp.toPx() }
            // Half the stretched digit height, estimated as 0.75 of the font size times the 1.5
            // stretch; used to place the text lines above and below the digits.
            val halfClockHeightPx = with(density) { fontSize.toPx() } * 0.75f * 1.5f / 2f

            // Shrinks step by step while the one-line message overflows
            var messageScale by remember(message, boxWidthPx, showRemaining) { mutableFloatStateOf(1f) }
            // Messages longer than the threshold get their parenthesised parts drawn smaller.
            val shouldShrinkMessage = message.length > FirstLineCharThreshold
            val scaledMessageFontSize = messageFontSize * messageScale
            // Rebuilt when the scaled size changes, so the parenthesised spans follow each shrink
            // step.
            val baseMessageAnnotated = remember(message, scaledMessageFontSize, shouldShrinkMessage) {
                buildMessageTextWithShrunkParentheses(message, scaledMessageFontSize, shouldShrinkMessage)
            }

            // Moves the message up from the centre by half the digit height, the gap and 0.55 of
            // its own font size.
            val messageOffsetY = if (showRemaining && message.isNotEmpty()) {
                with(density) { (-halfClockHeightPx - gapPx - scaledMessageFontSize.toPx() * 0.55f).toDp() }
            } else 0.dp
            // Moves the countdown down by the same half height and gap plus about half its line,
            // then pulls it up by 12 dp.
            val countdownOffsetY = if (showRemaining) {
                with(density) { (halfClockHeightPx + gapPx + (messageFontSize * 1.2f).toPx() * 0.52f).toDp() } - 12.dp
            } else 0.dp

            if (showRemaining && message.isNotEmpty()) {
                // Floor for the shrink loop: starting at 1.0, the scale steps through 0.95 down to
                // 0.75 and then 0.72, six steps at most, after which overflow is left clipped.
                val minMessageScale = 0.72f
                Text(
                    text = baseMessageAnnotated,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = messageOffsetY)
                        .fillMaxWidth()
                        .padding(start = 40.dp, end = 16.dp),
                    color = Color(0xFF7DB8FF),
                    fontSize = scaledMessageFontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                    onTextLayout = { result ->
                        if (result.hasVisualOverflow && messageScale > minMessageScale) {
                            // Each overflowing layout lowers the scale, which changes the font
                            // size, recomposes and lays out again until the text fits or the floor
                            // is reached.
                            messageScale = (messageScale - 0.05f).coerceAtLeast(minMessageScale)
                        }
                    }
                )
            }
            // Six digit cells of width/7 and two colon cells of width/14 add up to exactly the
            // measured width.
            if (boxWidthPx > 0f) {
                val digitWidthPx = boxWidthPx / 7f
                val colonWidthPx = digitWidthPx / 2f
                // Fixed-width cells: HH : MM : SS, seconds drawn smaller
                Row(modifier = Modifier.align(Alignment.Center), verticalAlignment = Alignment.Bottom) {
                    Box(modifier = Modifier.width(with(density) { digitWidthPx.toDp() })) {
                        // End-aligned inside a fixed cell, so narrow digits such as 1 do not shift
                        // their neighbours. scaleY stretches the drawing only, not the measured
                        // size, which is why the height limit above divides by 1.5.
                        Text(text = hh[0].toString(), modifier = Modifier.fillMaxWidth().graphicsLayer(scaleY = 1.5f), color = Color.Yellow, fontSize = fontSize, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    Box(modifier = Modifier.width(with(density) { digitWidthPx.toDp() })) {
                        Text(text = hh[1].toString(), modifier = Modifier.fillMaxWidth().graphicsLayer(scaleY = 1.5f), color = Color.Yellow, fontSize = fontSize, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    // The first colon is not stretched and keeps the full digit size.
                    Box(modifier = Modifier.width(with(density) { colonWidthPx.toDp() })) {
                        Text(text = ":", modifier = Modifier.fillMaxWidth(), color = Color.Yellow, fontSize = fontSize, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    Box(modifier = Modifier.width(with(density) { digitWidthPx.toDp() })) {
                        Text(text = mm[0].toString(), modifier = Modifier.fillMaxWidth().graphicsLayer(scaleY = 1.5f), color = Color.Yellow, fontSize = fontSize, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    Box(modifier = Modifier.width(with(density) { digitWidthPx.toDp() })) {
                        Text(text = mm[1].toString(), modifier = Modifier.fillMaxWidth().graphicsLayer(scaleY = 1.5f), color = Color.Yellow, fontSize = fontSize, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    Box(modifier = Modifier.width(with(density) { colonWidthPx.toDp() })) {
                        // The second colon matches the 0.8x seconds; the row's bottom alignment
                        // puts the smaller glyphs on the same baseline area as the hours and
                        // minutes.
                        Text(text = ":", modifier = Modifier.fillMaxWidth(), color = Color.Yellow, fontSize = fontSize * 0.8f, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    Box(modifier = Modifier.width(with(density) { digitWidthPx.toDp() })) {
                        Text(text = ss[0].toString(), modifier = Modifier.fillMaxWidth().graphicsLayer(scaleY = 1.5f), color = Color.Yellow, fontSize = fontSize * 0.8f, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                    Box(modifier = Modifier.width(with(density) { digitWidthPx.toDp() })) {
                        Text(text = ss[1].toString(), modifier = Modifier.fillMaxWidth().graphicsLayer(scaleY = 1.5f), color = Color.Yellow, fontSize = fontSize * 0.8f, fontWeight = FontWeight.Normal, fontFamily = dsDigitFamily, letterSpacing = 0.sp, textAlign = TextAlign.End)
                    }
                }
            }
            // Both the late message and the countdown hide together with the message line when the
            // clock is tapped.
            if (showRemaining) {
                // Just after the deadline the late message replaces the countdown
                if (isInLateWindow(now = now, deadline = deadline, durationMinutes = LateWindowMinutesAfterDeadline)) {
                    // The late message uses the same 1.2x size and offset as the countdown
                    // numbers, so the line does not jump when it replaces the countdown.
                    Text(
                        text = afterDeadlineMessage,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(y = countdownOffsetY)
                            .fillMaxWidth(),
                        color = Color(0xFFFF8888),
                        fontSize = messageFontSize * 1.2f,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        softWrap = true,
                        maxLines = 2
                    )
                } else {
                    // Minutes are not padded and seconds are padded to two digits, so 74 minutes
                    // and 5 seconds read as 74 and 05.
                    val minutesText = totalMinutes.toString()
                    val secondsText = seconds.toString().padStart(2, '0')
                    Text(
                        text = buildAnnotatedString {
                            withStyle(style = SpanStyle(fontSize = messageFontSize)) {
                                append(countdownPrefix)
                                append("まで ")
                            }
                            withStyle(style = SpanStyle(fontSize = messageFontSize * 1.2f)) { append(minutesText) }
                            withStyle(style = SpanStyle(fontSize = messageFontSize)) { append(" 分 ") }
                            withStyle(style = SpanStyle(fontSize = messageFontSize * 1.2f)) { append(secondsText) }
                            withStyle(style = SpanStyle(fontSize = messageFontSize)) { append(" 秒") }
                        },
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(y = countdownOffsetY)
                            .fillMaxWidth(),
                        color = Color(0xFFFF8888),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        softWrap = true,
                        maxLines = 2
                    )
                }
            }
        }

        // Opens the settings dialog prefilled with the current values
        IconButton(onClick = {
            editMessage = message
            editCountdownPrefix = countdownPrefix
            editDeadlineTime = deadlineTime
            editAfterDeadlineMessage = afterDeadlineMessage
            showEditDialog = true
        }, modifier = Modifier.align(Alignment.TopStart).padding(4.dp)) {
            // A text glyph is used as the icon; the click handler copies the live settings into
            // the drafts before opening the dialog.
            Text("⚙")
        }
    }
}
