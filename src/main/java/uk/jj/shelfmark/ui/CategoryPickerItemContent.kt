/*
 * Draws one full-width, clickable picker row from a (category, label) pair; tapping it hands the
 * row's category to CategoryPickerItemClick.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CategoryPickerItemContent(
    items: List<Pair<String, String>>,
    index: Int,
    main: MutableState<String?>,
    sub: MutableState<String>,
) {
    // The index must lie within items; the first part is the stored category and the second the
    // text shown.
    val (category, label) = items[index]
    // The handler is rebuilt only when the category changes; it keeps the main and sub objects it
    // was first given.
    val onClick = remember(category) { CategoryPickerItemClick(category, main, sub) }
    Text(label, modifier = Modifier
        .fillMaxWidth(1.0f)
        .clickable(onClick = onClick)
        .padding(vertical = 10.dp))
}
