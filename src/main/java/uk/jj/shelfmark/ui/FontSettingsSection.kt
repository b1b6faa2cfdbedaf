package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.reader.ReaderClient

/**
 * The fonts category's content in the settings screen: how the feature
 * works, the list of font files with per-file delete, and the pick action
 * that feeds [importFont].
 *
 * Deleting a font that is the active family falls back to Literata;
 * [fontTick] is bumped so the file list is read again.
 */
internal class FontSettingsSection(
    private val importFont: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fontTick: MutableIntState,
    private val context: Context,
    private val prefs: Prefs
) {

    @Composable
    fun ColumnScope.Content() {
        Text(
            "Seven fonts are built in: Literata, EB Garamond, Merriweather, Lora, Libre Baskerville, " +
                "Atkinson Hyperlegible and OpenDyslexic. You can add your own font files.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Reading intValue here ties this composition to fontTick, so each bump recomposes and
        // hands remember a new key.
        val tick = fontTick.intValue
        // The listing is cached until the tick changes. listFiles returns null when the directory
        // is missing or unreadable, which gives an empty list.
        val files = remember(tick) { ReaderClient.fontsDir(context).listFiles()?.toList().orEmpty() }
        for (file in files) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(file.nameWithoutExtension, Modifier.weight(1f))
                // Order matters: the file goes first, then the active family is checked, and the
                // tick is bumped last so the re-read list no longer shows the file.
                IconButton(onClick = {
                    file.delete()
                    // Deleting the active font reverts to Literata.
                    if (prefs.fontFamily == file.nameWithoutExtension) prefs["fontFamily"] = "Literata"
                    fontTick.intValue++
                }) {
                    Icon(Icons.Default.Delete, "Delete")
                }
            }
        }
        // No type filter is applied; any file the user picks is handed to importFont.
        OutlinedButton(
            { importFont.launch(arrayOf("*/*")) }, Modifier.padding(top = 6.dp)
        ) { Text("Add a font file") }
    }

}
