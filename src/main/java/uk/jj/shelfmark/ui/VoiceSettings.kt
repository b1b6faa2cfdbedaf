/*
 * Renders the read-aloud settings: speed and pitch sliders, a choice of speech engine, the current
 * device voice with a picker dialog, and an opt-in online voice with key and voice-name fields.
 * Every setting is written straight into Prefs with set(key, value), and the collected prefs
 * version drives redraws and re-reading the chosen engine. A DisposableEffect binds one
 * TextToSpeech instance per chosen engine; its init callback fills the engine and voice lists and
 * publishes the ready instance into a one-slot array that the picker list also receives. onChanged
 * runs after slider releases, engine and voice taps, and the online toggle, but not while typing
 * in the text fields.
 */
package uk.jj.shelfmark.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.reader.Speaker
import uk.jj.shelfmark.reader.VoiceNames
import java.util.Locale

/**
 * Choosing the read-aloud voice. Lists the voices the chosen TTS engine actually has,
 * filtering to the user's language by default (with a "show all" toggle).
 */
@Composable
fun VoiceSettings(prefs: Prefs, embedded: Boolean = false, onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Observe the prefs flow so the rate/pitch sliders redraw as they change (a plain
    // prefs read wouldn't trigger recomposition).
    val prefsVersion by prefs.version.collectAsState()

    // Filled only by the engine's init callback, minus voices whose features contain
    // "notInstalled"; stays empty until binding succeeds, so the picker and current-voice summary
    // show nothing before then.
    var voices by remember { mutableStateOf<List<android.speech.tts.Voice>>(emptyList()) }
    var engines by remember { mutableStateOf<List<android.speech.tts.TextToSpeech.EngineInfo>>(emptyList()) }
    var showPicker by remember { mutableStateOf(false) }
    var showAll by remember { mutableStateOf(false) }   // false = only the user's language
    var cloudVoices by remember { mutableStateOf<List<String>>(emptyList()) }
    // Empty until Load voices is first pressed; then "Loading…", then a count or a failure
    // message.
    var cloudStatus by remember { mutableStateOf("") }

    // Build labels only when the TTS voice list changes.
    val labels = remember(voices) {
        // Built from each voice's name, locale and network flag; recomputed only when a new voices
        // list is assigned.
        VoiceNames.label(voices.map { VoiceNames.Raw(it.name, it.locale, it.isNetworkConnectionRequired) })
    }

    // Bind the speech engine when this section is shown and re-bind whenever the chosen
    // engine changes — its installed voices differ per engine. Query on the init callback.
    val speech = remember { arrayOfNulls<TextToSpeech>(1) }
    // Re-read the chosen engine only when the prefs change.
    val engine = remember(prefsVersion) { prefs.ttsEngine }
    // Keyed on the engine string, so choosing another engine disposes the old instance and binds a
    // new one.
    DisposableEffect(engine) {
        // The init lambda cannot refer to tts while it is being constructed, so it reads the
        // instance through this holder, which is filled right after the constructor returns.
        val inst = arrayOfNulls<TextToSpeech>(1)
        val tts = TextToSpeech(context.applicationContext, { status ->
            if (status == TextToSpeech.SUCCESS) {
                try {
                    engines = inst[0]?.engines ?: emptyList()
                    voices = inst[0]?.voices
                        ?.filterNot { "notInstalled" in it.features }
                        .orEmpty()
                    // Published only after a successful init, so the shared slot never holds an
                    // instance whose voices were not read.
                    speech[0] = inst[0]
                } catch (_: Throwable) { }
            }
        }, engine.ifBlank { null })
        inst[0] = tts
        onDispose {
            // Clears the shared slot only if it still holds this instance, leaving any other
            // instance already published there in place.
            if (speech[0] === inst[0]) speech[0] = null
            inst[0]?.shutdown()
        }
    }

    // The intro is shown only when not embedded.
    Column(Modifier.fillMaxWidth()) {
        // Embedded callers get the controls without the introductory text.
        if (!embedded) {
            Text(
                "Read aloud turns the book into speech using the voices on the phone (text-to-speech), " +
                    "so you can listen instead of reading. In a book, open the three-dot menu and tap Read aloud. " +
                    "It carries on with the screen off.",
                modifier = Modifier.padding(bottom = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Speed and pitch, stored in steps of 0.05.
        Text("Speed  ${"%.2f".format(prefs.ttsRate)}×", style = MaterialTheme.typography.bodyMedium)
        // Every drag step is floored to 0.05 and saved at once, e.g. 1.237 × 20 = 24.74 → 24 →
        // 1.20; onChanged waits for the release.
        Slider(value = prefs.ttsRate, onValueChange = {
            prefs.set("ttsRate", (it * 20).toInt() / 20f)
        }, valueRange = 0.5f..2.5f, onValueChangeFinished = onChanged)
        Text("Pitch  ${"%.2f".format(prefs.ttsPitch)}", style = MaterialTheme.typography.bodyMedium)
        // Same 0.05 flooring as speed, over 0.6 to 1.6.
        Slider(value = prefs.ttsPitch, onValueChange = {
            prefs.set("ttsPitch", (it * 20).toInt() / 20f)
        }, valueRange = 0.6f..1.6f, onValueChangeFinished = onChanged)

        // Pick which installed engine (eSpeak NG, Eloquence, …) the voices below come from.
        if (engines.size > 1) {
            Text("Speech engine", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
            // Shown only when more than one engine is installed.
            engines.forEach { e ->
                Row(Modifier.fillMaxWidth().clickable {
                    // Clearing the saved voice on an engine switch keeps a voice id from one
                    // engine from being looked up in another's list.
                    prefs.set("ttsEngine", e.name); prefs.set("ttsVoice", ""); onChanged()
                }, verticalAlignment = Alignment.CenterVertically) {
                    // A blank preference counts as the first listed engine. onClick is null so
                    // that the whole row handles the tap.
                    RadioButton(selected = prefs.ttsEngine == e.name || (prefs.ttsEngine.isBlank() && e == engines.first()),
                        onClick = null, modifier = Modifier.padding(8.dp))
                    Text(e.label)
                }
            }
        }

        // The current voice's name, then a Choose button to open the picker.
        val current = labels.firstOrNull { it.id == prefs.ttsVoice }
        Text("Voice", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
        // Falls back to the standard-voice text when the saved id is blank or missing from the
        // current engine's voices.
        Text(current?.summary ?: "The phone's standard voice", style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { showPicker = true }) { Text("Choose") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = {
                try {
                    // NEW_TASK allows starting from a context that may not be an activity; if
                    // nothing handles this action, the throw is swallowed and the tap does
                    // nothing.
                    context.startActivity(android.content.Intent("com.android.settings.TTS_SETTINGS").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) { }
            }) { Text("Settings") }
        }
        Text("More voices and languages are free to download from the phone's own text-to-speech settings (\"Get more voices\").",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp))

        HorizontalDivider(Modifier.padding(vertical = 12.dp))

        // Optional premium online voice (Google Cloud Text-to-Speech) — opt-in.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Online premium voice")
                Text("Optional. Uses your own Google Cloud Text-to-Speech key; needs internet; Google may charge your account.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Turning this on reveals the key and voice fields below; the value is saved and
            // onChanged is called at once.
            Switch(checked = prefs.ttsCloud, onCheckedChange = { prefs.set("ttsCloud", it); onChanged() })
        }
        if (prefs.ttsCloud) {
            // Seeded from prefs when the field first appears; each edit is trimmed and saved
            // without calling onChanged.
            var keyText by remember { mutableStateOf(prefs.ttsCloudKey) }
            OutlinedTextField(value = keyText, onValueChange = { keyText = it.trim(); prefs.set("ttsCloudKey", keyText) },
                label = { Text("Google Cloud API key") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            var voiceText by remember { mutableStateOf(prefs.ttsCloudVoice) }
            OutlinedTextField(value = voiceText, onValueChange = { voiceText = it.trim(); prefs.set("ttsCloudVoice", voiceText) },
                label = { Text("Voice (leave blank for default)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Enabled only once a non-blank key is entered.
                TextButton(onClick = {
                    cloudStatus = "Loading…"
                    scope.launch {
                        // The language is the first two dash-separated parts of the typed voice
                        // name, e.g. "en-AU-Name-B" → "en-AU"; a blank name falls back to "en-GB".
                        val lang = voiceText.split("-").take(2).joinToString("-").ifBlank { "en-GB" }
                        // The request runs on the IO dispatcher, and any exception yields an empty
                        // list, which the status line reports as a failure.
                        cloudVoices = runCatching { withContext(Dispatchers.IO) { Speaker.cloudVoices(keyText, lang) } }.getOrDefault(emptyList())
                        cloudStatus = if (cloudVoices.isNotEmpty()) "${cloudVoices.size} voices — tap to choose" else "Couldn't load voices"
                    }
                }, enabled = keyText.isNotBlank()) { Text("Load voices") }
                Text(cloudStatus, style = MaterialTheme.typography.bodySmall)
            }
            // At most 60 names are listed; tapping one fills the voice field, saves it and calls
            // onChanged, and the matching name is highlighted.
            cloudVoices.take(60).forEach { v ->
                Text(v, modifier = Modifier.fillMaxWidth().clickable { voiceText = v; prefs.set("ttsCloudVoice", v); onChanged() }.padding(vertical = 6.dp),
                    color = if (v == voiceText) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
            }
        }

        // The picker — only the user's language by default, with a toggle for the rest.
        if (showPicker) {
            val lang = Locale.getDefault().language
            // Stops any speech on the shared instance before hiding the dialog, for both dismiss
            // and Close.
            fun close() { try { speech[0]?.stop() } catch (_: Throwable) { }; showPicker = false }
            // The user's language, plus the saved voice even when its language differs, so the
            // current choice stays visible.
            val mine = labels.filter { it.locale.language == lang || it.id == prefs.ttsVoice }
            // When no voice matches the language, the full list is shown instead of an empty one.
            val shown = if (showAll || mine.isEmpty()) labels else mine
            // The list receives the number of voices the filter hides (all labels minus the
            // matching ones) and a callback that flips showAll.
            AlertDialog(
                onDismissRequest = ::close,
                confirmButton = { TextButton(onClick = ::close) { Text("Close") } },
                title = { Text("Choose a voice") },
                text = {
                    VoiceSettingsList(labels, embedded, shown, prefs, onChanged, speech, labels.size - mine.size,
                        voices, showAll) { showAll = it }
                },
            )
        }
    }
}
