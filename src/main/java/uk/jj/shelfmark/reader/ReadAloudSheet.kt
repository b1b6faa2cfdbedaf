/*
 * Builds the read-aloud sheet body: a padded, scrollable column holding a title and the shared
 * voice settings, whose start action replays the current sentence.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.ui.VoiceSettings

internal class ReadAloudSheet(
    private val prefs: Prefs,
    private val activity: ReaderActivity,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Both paddings come before verticalScroll, so they stay outside the scrolling region
        // instead of moving with the content.
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("Read aloud", Modifier.padding(bottom = 12.dp), style = MaterialTheme.typography.titleLarge)
            // Restarts the sentence being spoken, if a speaker is active.
            val onStartClick = remember<() -> Unit>(activity) {
                { activity.speaker?.restartCurrent() }
            }
            // speaker is read when the button is clicked, not when the callback is remembered, so
            // a speaker set later is still reached; with none, the click does nothing.
            VoiceSettings(prefs, true, onStartClick)
        }
    }
}
