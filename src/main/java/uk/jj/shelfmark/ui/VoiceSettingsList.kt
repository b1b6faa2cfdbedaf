/*
 * Shows the voice picker. When there are no labels it shows only a message. Otherwise it shows a
 * list capped at 460dp tall: a live-status header first, then each language's header followed by
 * its voices, and a final row for other languages when `others` is positive.
 */
package uk.jj.shelfmark.ui

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.reader.VoiceNames.Label

private class VoiceSettingsListContent(private val labels: List<Label>, private val live: Boolean, private val shown: List<Label>, private val prefs: Prefs, private val onChanged: () -> Unit, private val engine: Array<TextToSpeech?>, private val others: Int, private val voicesState: MutableState<List<Voice>>, private val allLanguagesState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The empty check looks at `labels`, but the rows come from `shown`. So if `labels` is
        // non-empty and `shown` is empty, the list holds only the live header and possibly the
        // more row.
        if (labels.isEmpty()) {
            Text(text = "No voices found. Tap \"Get more voices\" to install some.")
        } else {
            // The content lambda is rebuilt only when live, shown, prefs, onChanged, engine or
            // others changes. The two MutableState values are not keys, so a change to them alone
            // keeps the existing lambda.
            LazyColumn(modifier = Modifier.heightIn(max = 460.dp), content = remember<LazyListScope.() -> Unit>(live, shown, prefs, onChanged, engine, others) {
                {
                    item {
                        VoiceSettingsIntro(live = live)
                    }
                    // One header per language, followed by that language's voices.
                    shown.groupBy { voice -> voice.language }.forEach { (language, voices) ->
                        item(key = "h:" + language) {
                            VoiceSettingsLanguageLabel(language = language)
                        }
                        // Voice ids are used as lazy-list keys, so they must be unique across the
                        // list.
                        items(voices.size, key = { i -> voices[i].id }) { i ->
                            VoiceItemContent(voices, prefs, onChanged, live, engine, voicesState)(this, i)
                        }
                    }
                    if (others > 0) {
                        item(key = "more") {
                            VoiceSettingsOtherLanguages(allLanguagesState, others)(this)
                        }
                    }
                }
            })
        }
    }
}

/**
 * The voice picker's list: [VoiceSettingsListContent] over the voices loaded so far, with "show other
 * languages" handed back to the caller through [set].
 */
@Composable
internal fun VoiceSettingsList(labels: List<Label>, live: Boolean, shown: List<Label>, prefs: Prefs, onChanged: () -> Unit,
    engine: Array<TextToSpeech?>, others: Int, voices: List<Voice>, showAll: Boolean, set: (Boolean) -> Unit) {
    // The rows read the loaded voices only when a sample is played, so the latest list is kept here.
    val loaded = remember { mutableStateOf(voices) }.apply { value = voices }
    val all = remember { mutableStateOf(showAll) }
    LaunchedEffect(all.value) { if (all.value != showAll) set(all.value) }
    VoiceSettingsListContent(labels, live, shown, prefs, onChanged, engine, others, loaded, all)()
}
