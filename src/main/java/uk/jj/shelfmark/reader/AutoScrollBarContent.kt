/*
 * Draws the auto-scroll control bar: a close button, a speed label and slider in the middle, and a
 * filled play button. The bar keeps no state of its own: speed is read from prefs when it
 * composes, and every change goes back through stopAuto, setAutoSpeed or pauseResumeAuto on the
 * activity. Reading tick during composition means the bar recomposes whenever tick changes.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.Prefs

import kotlin.math.roundToInt

internal class AutoScrollBarContent(
    private val activity: ReaderActivity,
    private val prefs: Prefs,
    private val tick: State<Int>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 6.dp,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ activity.stopAuto() }) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
            // Weight 1 with fill gives this column all the width left between the two buttons, so
            // the slider stretches to fill it.
            Column(
                modifier = Modifier
                    .weight(1.0f, true)
                    .padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A tick of zero or more shows the stored speed, and a negative tick shows 30
                // instead.
                val speed = if (tick.value >= 0) prefs.autoSpeed else 30
                Text("Paused  ·  $speed lines a minute", style = MaterialTheme.typography.labelMedium)

                // The thumb's position comes from prefs.autoSpeed, not from the raw drag, so it
                // shows whatever value the activity stored. Halving, rounding and doubling the
                // drag value turns 37.3 into 18.65, then 19, then 38. The ends of the range, 10
                // and 120, stay as they are.
                Slider(
                    value = prefs.autoSpeed.toFloat(),
                    valueRange = 10.0f..120.0f,
                    onValueChange = {
                        // Snap to even speeds.
                        activity.setAutoSpeed(it.div(2).roundToInt() * 2)
                    },
                )
            }
            FilledIconButton({ activity.pauseResumeAuto() }) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
            }
        }
    }
}
