/*
 * Draws one on/off setting as a full-width row: a title over an optional dimmed subtitle, then a
 * switch. A click on the row and a tap on the switch both report the new value through onChange,
 * and the row keeps no state of its own.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A setting that is on or off: title and explanation, with the switch at the end; the whole row toggles it. */
@Composable
fun SwitchRow(title: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A row click sends !checked, so the caller must store the value and pass it back before the
    // switch moves.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text all the width the switch leaves, so long text wraps beside the
        // switch.
        Column(Modifier.weight(1f)) {
            Text(title)
            if (sub != null)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
        }
        // The switch reports its new value itself, so the row click and the switch cannot
        // disagree.
        Switch(checked, onCheckedChange = onChange, modifier = Modifier.padding(start = 12.dp))
    }
}
