/*
 * Draws the reading ruler and warm filter settings as two switch rows, each followed by a slider
 * that shows only while its switch is on. Every control writes its value straight into Prefs under
 * its own key, and the switches and sliders read their state back from prefs, so the sliders
 * appear or hide as those values change.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.ui.SwitchRow

internal class MoreSheetRulerWarmContent(private val prefs: Prefs) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        SwitchRow(
            title = "Reading ruler", checked = prefs.ruler,
            sub = "A clear band that keeps your eyes on the line, with the rest of the page dimmed. " +
                "Drag the tab on the right edge to move it.",
            onChange = {setRuler(prefs, it)},
        )
        if (prefs.ruler) {
            Label("Ruler height")
            // The slider reports floats between 28 and 160, and setRulerHeight rounds them before
            // saving, because rulerHeight is read back as a whole number here.
            Slider(value = prefs.rulerHeight.toFloat(), onValueChange = {setRulerHeight(prefs, it)}, valueRange = 28f..160f)
        }
        SwitchRow(
            title = "Warm filter", checked = prefs.warm, sub = "Tints the page orange to cut blue light at night.",
            onChange = {setWarm(prefs, it)},
        )
        if (prefs.warm) {
            Label("Filter strength")
            // The range starts at 0.1, so the slider can never set the strength to zero. The value
            // is saved as a float without rounding.
            Slider(value = prefs.warmLevel, onValueChange = {setWarmLevel(prefs, it)}, valueRange = 0.1f..1f)
        }
    }

    private fun setRuler(prefs: Prefs, on: Boolean) = prefs.set("ruler", on)

    /**
     * roundToInt rounds to the nearest whole number, with halves going up, so 47.5 is saved as 48
     * and 47.4 as 47.
     */
    private fun setRulerHeight(prefs: Prefs, it: Float) = prefs.set("rulerHeight", it.roundToInt())

    private fun setWarm(prefs: Prefs, on: Boolean) = prefs.set("warm", on)

    private fun setWarmLevel(prefs: Prefs, it: Float) = prefs.set("warmLevel", it)
}
