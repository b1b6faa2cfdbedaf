/*
 * Renders the Drive settings block inside a column. It reads and writes Prefs directly and shows
 * the sync state passed in as drive. Turning the switch on goes through googleScreenRequest, while
 * turning it off writes the preference at once. The folder list, pick button and refresh button
 * appear only while driveOn holds. Removing a folder rewrites driveFolders and restarts
 * DriveLibrary, while the pick button only raises pickFolder for another part of the screen to act
 * on.
 */
package uk.jj.shelfmark.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.drive.DriveState

// Drive part of the Google screen. The switch asks for consent before turning Drive reading on and
// turns it off directly; while it is on, the chosen folders are listed (each one can be removed),
// with buttons to pick another folder and to refresh the Drive books.
@Composable
internal fun ColumnScope.GoogleScreenDriveSection(
    prefs: Prefs, scope: CoroutineScope, activity: Activity,
    context: Context, consent: ManagedActivityResultLauncher<*, *>,
    message: MutableState<String>, pickFolder: MutableState<Boolean>,
    pending: MutableState<String?>, drive: State<DriveState>
) {
    val on = prefs.driveOn
    SwitchRow(
        "Show books from my Drive folders",
        "You choose the folders. Ebooks inside them appear in the library with a cloud icon; tap one to " +
            "download and read it. Nothing else in your Drive is read.",
        on, { v ->
            if (v) googleScreenRequest(scope, message, prefs, activity, consent, context, pickFolder, pending, "drive")
            else prefs.set("driveOn", false)
        })
    // The folder block depends on the stored flag, so turning the switch off hides it on the next
    // composition.
    if (prefs.driveOn) {
        // Each entry pairs an id with a display name: first is used for matching and removal,
        // second is what is shown.
        val folders = prefs.driveFolders
        Text("Folders", Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelMedium)
        if (folders.isEmpty())
            // With an empty list the pick button below still appears, worded to ask for a first
            // folder, and the refresh button stays disabled.
            Text("No folders chosen yet, so nothing is read from your Drive.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        folders.forEach { folder ->
            val id = folder.first
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Folder, contentDescription = null, modifier = Modifier.size(20.dp))
                Text(folder.second, Modifier.weight(1f).padding(start = 12.dp),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Removal filters by id against the list captured at composition, so every entry
                // sharing that id goes at once; DriveLibrary is then started again with the extra
                // true argument that the refresh button does not pass.
                IconButton(onClick = {
                    prefs.driveFolders = folders.filter { it.first != id }
                    DriveLibrary.start(context, true)
                }) { Icon(Icons.Filled.RemoveCircle, contentDescription = "Stop reading ${folder.second}") }
            }
        }
        TextButton(onClick = { pickFolder.value = true }) {
            ChooseFolderLabel(folders)(this)
        }
        val syncMsg = drive.value.message
        // A non-blank sync message takes priority; only a blank one falls back to the last index
        // time formatted by whenText.
        Text(if (syncMsg.isBlank()) "Last checked: ${whenText(prefs.driveIndexedAt)}" else syncMsg,
            Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
        if (drive.value.running)
            Text("This carries on while you use the app. You can leave this screen.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        // Disabled while a sync is running, so it cannot be started twice from here, and when no
        // folders are chosen.
        OutlinedButton(onClick = { DriveLibrary.start(context) },
            enabled = !drive.value.running && folders.isNotEmpty(), modifier = Modifier.padding(top = 8.dp)) {
            CheckFoldersLabel(drive)(this)
        }
    }
}
