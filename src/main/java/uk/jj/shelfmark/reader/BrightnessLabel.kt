/*
 * Shows the brightness level, a fraction from 0 to 1, as a whole-number percentage label.
 */
package uk.jj.shelfmark.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
internal fun BrightnessLabel(level: MutableState<Float>) {
    // Rounds to the nearest whole number, so a level of 0.456 reads as 46%.
    Text(
        "Brightness ${(level.value * 100).roundToInt()}%",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
    )
}
