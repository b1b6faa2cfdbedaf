/*
 * Draws one selectable voice row in a lazy list. Tapping anywhere on the row stores label.id under
 * the ttsVoice preference and calls onChanged. The radio button is on when prefs.ttsVoice matches
 * that id. When live is false, the row also has a play button. That button reads the shared engine
 * slot and the loaded voice list only when clicked, so both may be filled in after the row is
 * composed.
 */
package uk.jj.shelfmark.ui

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.reader.VoiceNames

/** One voice row: a radio button to pick it and a play button to audition the sample. */
internal class VoiceItemContent(
    private val items: List<VoiceNames.Label>,
    private val prefs: Prefs,
    private val onChanged: () -> Unit,
    private val live: Boolean,
    private val engine: Array<TextToSpeech?>,
    private val voices: MutableState<List<Voice>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val label = items[index]
        // Keyed on prefs, label and onChanged so that a row reused for a different voice gets a
        // fresh lambda.
        val select = remember(prefs, label, onChanged) {
            {
                prefs.set("ttsVoice", label.id)
                onChanged()
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = select)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the Row's clickable takes the tap, leaving one click target for
            // the whole row.
            RadioButton(selected = prefs.ttsVoice == label.id, onClick = null)
            Column(
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(label.title)
                Text(
                    label.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (!live) {
                val play = remember(engine, label, prefs) {
                    {
                        // Index 0 is read at click time, so an engine created after composition is
                        // still used; if it is null, no sample plays.
                        val tts = engine[0]
                        val loaded = voices.value
                        // The voice is matched by name against label.id; if it is not among the
                        // loaded voices, the click does nothing.
                        val voice = loaded.firstOrNull { it.name == label.id }
                        // runCatching swallows any exception the engine throws, so a failed sample
                        // is silently skipped.
                        if (tts != null && voice != null) runCatching {
                            tts.stop()
                            tts.voice = voice
                            tts.setSpeechRate(prefs.ttsRate)
                            tts.setPitch(prefs.ttsPitch)
                            // The sample is spoken with the voice, speech rate and pitch that were
                            // just set from prefs.
                            tts.speak(VoiceNames.sample(label.locale), TextToSpeech.QUEUE_FLUSH, null, "sample")
                        }
                        Unit
                    }
                }
                IconButton(onClick = play) {
                    Icon(Icons.Default.PlayArrow, "Play a sample of ${label.title}")
                }
            }
        }
    }
}
