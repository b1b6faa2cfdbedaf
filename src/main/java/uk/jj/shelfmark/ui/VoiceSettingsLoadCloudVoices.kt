/*
 * Fetches online voices for the current voice's language using the stored key. The list, or a
 * message, is written back into the supplied Compose state.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.reader.Speaker

suspend fun loadCloudVoices(
    voice: MutableState<String>,
    key: MutableState<String>,
    cloudVoices: MutableState<List<Any?>>,
    cloudMsg: MutableState<String>,
) {
    // For example "en-GB-Wavenet-A" gives "en-GB", and an empty voice falls back to "en-GB".
    try {
        // Language tag from the first two dash-separated parts of the voice name
        val lang = voice.value
            .split("-").take(2).joinToString("-").ifBlank { "en-GB" }
        // The call runs on the IO dispatcher, off the caller's thread.
        val voices = withContext(Dispatchers.IO) {
            Speaker.cloudVoices(key.value, lang)
        }
        cloudVoices.value = voices
        // An empty string clears any earlier error.
        cloudMsg.value =
            if (cloudVoices.value.isEmpty()) "No voices found" else ""
    } catch (e: Exception) {
        // Any failure becomes a message, and cloudVoices keeps its previous list.
        cloudMsg.value = "Could not load voices: ${e.message}"
    }
}
