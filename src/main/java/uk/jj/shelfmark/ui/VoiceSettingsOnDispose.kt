/*
 * Clears the shared engine slot and shuts down the TextToSpeech instance when its disposable
 * effect ends.
 */
package uk.jj.shelfmark.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/** Tear the engine down when the effect leaves the composition. */
private class VoiceSettingsOnDispose(private val engine: Array<TextToSpeech?>, private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        // The slot is emptied before shutdown.
        engine[0] = null
        tts.shutdown()
    }
}
