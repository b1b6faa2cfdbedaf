/*
 * Renders the backup category of the settings screen: a short explanation, then a row with an
 * export button and an import button. Neither button does any file work itself; each only starts
 * the activity-result launcher the caller passed in, and the returned Uri is handled where that
 * launcher was registered.
 */
package uk.jj.shelfmark.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The backup category's content in the settings screen: the explanatory
 * line plus the 'Export backup' / 'Import backup' action pair that feeds
 * [exportBackup] and [importBackup].
 */
internal class BackupSettingsSection(
    private val exportBackup: ManagedActivityResultLauncher<String, Uri?>,
    private val importBackup: ManagedActivityResultLauncher<Array<String>, Uri?>
) {

    /**
     * Being an extension on ColumnScope, this can only be called inside a Column, which stacks the
     * text above the button row.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Saves your positions, bookmarks, highlights, notes and collections to a file (not the " +
                "books). Useful if you do not use Google sync.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(Modifier.padding(top = 6.dp)) {
            // The launch input is the file name the export is expected to be saved under.
            OutlinedButton(
                { exportBackup.launch("shelfmark-backup.json") }
            ) { Text("Export backup") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                { importBackup.launch(arrayOf("*/*")) }
            ) { Text("Import backup") }
        }
    }

}
