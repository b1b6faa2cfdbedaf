package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.Prefs

/**
 * The appearance settings content: intro copy plus the 'In light mode' and
 * 'In dark mode' pill rows. All state lives in [Prefs].
 */
internal class ReaderThemeSettings(
    private val prefs: Prefs
) {

    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        Text(
            "The reading page follows the phone's light or dark mode.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The top padding separates each label from the row above it. Both rows share one layout
        // and differ only in which pill set fills them, so keep them in step.
        Text("In light mode", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
        PillFlow { LightModePills(prefs) }
        Text("In dark mode", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
        PillFlow { DarkModePills(prefs) }
    }

}
