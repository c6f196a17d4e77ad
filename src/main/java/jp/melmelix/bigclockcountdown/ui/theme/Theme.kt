/*
 * Wraps content in a MaterialTheme with its default colours and typography.
 */
package jp.melmelix.bigclockcountdown.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BigClockCountDownTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
