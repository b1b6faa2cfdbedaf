/*
 * Shows the help text at the top of the voice settings list. The opening sentence depends on
 * whether a tap applies a voice at once.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.VoiceSettingsIntro(live: Boolean) {
    // When live is true, tapping a voice switches the reading. Otherwise the text first describes
    // the ▶ preview. The remaining sentences are the same in both cases.
    Text(
        (if (live) "Tap a voice and the book carries on in it. " else
            "Tap \u25B6 to hear a voice, then tap its name to use it. ") +
            "Voices on this phone work anywhere. Online voices need internet and sound a " +
            "little smoother. The phone does not say which voices are male or female, so they are numbered.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp)
    )
}
