/*
 * Renders an editor for a page and text colour pair: a sample of the text over the page, a
 * contrast warning, a Page/Text toggle, preset swatches and three sliders. It keeps no state of
 * its own. The caller supplies both colours, the starting three-float colour array and three
 * MutableStates. Every swatch tap or slider move calls putColor with those same states and a new
 * three-element array, so the caller's updated values come back as new arguments on recomposition.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import uk.jj.shelfmark.ui.PillRow

@Composable
internal fun ColorEditorContent(
    pageColor: Int,
    textColor: Int,
    initial: FloatArray,
    editingTextState: MutableState<Boolean>,
    textHexState: MutableState<String>,
    pageHexState: MutableState<String>,
) {
    // This is the caller's array itself, not a copy, so the sliders move only when the caller
    // passes a new initial array.
    val cur = initial

    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // Live preview of the effective pairing the user will get.
        Box(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(pageColor))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                .padding(14.dp),
        ) {
            // The sample sentence is fixed; only its text colour and page background change.
            Text("It was the best of times, it was the worst of times, it was the age of wisdom.", color = Color(textColor), fontSize = 16.sp)
        }

        // Warn when the text over the page falls below a 4.5:1 contrast ratio.
        val hard = ColorUtils.calculateContrast(textColor, pageColor) < 4.5
        // Black on white scores 21:1 and shows no warning, while identical colours score 1:1.
        // ColorUtils.calculateContrast throws if the background is not opaque, so pageColor needs
        // full alpha.
        if (hard) {
            Text(
                "Hard to read. Make the page and the text more different.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        PillRow(modifier = Modifier.padding(top = 10.dp)) {
            // Both chips read the same flag, so exactly one of them is selected at any time.
            FilterChip(selected = !editingTextState.value, onClick = { editingTextState.value = false }, label = { Text("Page") })
            FilterChip(selected = editingTextState.value, onClick = { editingTextState.value = true }, label = { Text("Text") })
        }

        // Preset swatches for the colour being edited, in a horizontally scrolling row.
        Row(
            modifier = Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The list is chosen again on every recomposition, so switching the chip also swaps
            // the swatches.
            val swatches = if (editingTextState.value) TEXT_SWATCHES else PAGE_SWATCHES
            swatches.forEach { swatch ->
                Box(
                    modifier = Modifier.padding(end = 8.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(hex(swatch))
                        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                        .clickable {
                            // The swatch is converted into the same three-float form that the
                            // sliders send.
                            putColor(editingTextState, textHexState, pageHexState, swatch.toHsv())
                        },
                )
            }
        }

        Label("Colour")
        // Index 0 ranges over 0 to 360, and the other two slots are copied unchanged. For example,
        // dragging to 120 with cur at [30, 0.5, 0.8] sends [120, 0.5, 0.8].
        Slider(
            value = cur[0],
            onValueChange = {
                putColor(editingTextState, textHexState, pageHexState, floatArrayOf(it, cur[1], cur[2]))
            },
            valueRange = 0f..360f,
        )
        Label("Strength")
        // Index 1 ranges over 0 to 1, and indices 0 and 2 are kept from cur.
        Slider(
            value = cur[1],
            onValueChange = {
                putColor(editingTextState, textHexState, pageHexState, floatArrayOf(cur[0], it, cur[2]))
            },
            valueRange = 0f..1f,
        )
        Label("Lightness")
        // Index 2 ranges over 0 to 1, and indices 0 and 1 are kept from cur.
        Slider(
            value = cur[2],
            onValueChange = {
                putColor(editingTextState, textHexState, pageHexState, floatArrayOf(cur[0], cur[1], it))
            },
            valueRange = 0f..1f,
        )
    }
}
