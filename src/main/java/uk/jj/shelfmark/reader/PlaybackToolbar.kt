package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import uk.jj.shelfmark.data.Prefs

/**
 * Bottom toolbar shown during TTS playback: stop, play/pause, skip,
 * tap-to-cycle rate, then the voice picker.
 *
 * Taps go to [activity] or to [state] for opening the voice sheet.
 */
@Composable
internal fun RowScope.PlaybackToolbar(
    activity: ReaderActivity,
    state: ReaderState,
    prefs: Prefs,
    tickDelegate: State<Int>,
) {
    Tool(Icons.Outlined.Stop, "Stop") { activity.stopTts() }
    Tool(
        if (state.ttsPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        if (state.ttsPlaying) "Pause" else "Play",
    ) { activity.pauseResumeTts() }
    Tool(Icons.Filled.SkipNext, "Skip") { activity.skipSentence() }
    // Stored rate while the tick is non-negative, otherwise 1×.
    val step = if (tickDelegate.value >= 0) prefs.ttsRate else 1f
    Tool(Icons.Filled.Speed, String.format("%.2f", step) + "×") {
        // Cycle up to the next preset; wrap to slowest at the top.
        val steps = listOf(0.8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f)
        // The 0.01 margin skips the preset equal to the current rate despite float error: 1.2 goes
        // to 1.4, 1.25 to 1.4, and 2.0 finds nothing and wraps to 0.8.
        val next = steps.firstOrNull { it > prefs.ttsRate + 0.01f } ?: steps.first()
        prefs.set("ttsRate", next)
        // Restarting the current utterance applies the new rate now; with no speaker only the
        // stored rate changes.
        activity.speaker?.restartCurrent()
    }
    Tool(Icons.Filled.RecordVoiceOver, "Voice") { state.sheet = Sheet.Voice }
}
