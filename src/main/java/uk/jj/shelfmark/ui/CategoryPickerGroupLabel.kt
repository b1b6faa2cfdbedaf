/*
 * Shows a group heading in the picker, in the theme's primary colour and large label style, with
 * extra space above to set groups apart.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CategoryPickerGroupLabel(group: String) {
    Text(group, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}
