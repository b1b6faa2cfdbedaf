/*
 * Shows a browsable list of Drive folders, driven by three states shared with the caller. The
 * stack holds (id, name) pairs for the path taken so far. Tapping a row pushes an entry onto the
 * stack, and Back pops the last one. The list itself only displays what `folders` currently holds,
 * and this code never writes `folders` or `error`.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NavUtils

import uk.jj.shelfmark.drive.DriveFile
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder

/**
 * Holds no state of its own. Every write to one of these MutableState values recomposes any
 * composable that reads it, including callers outside this class.
 */
internal class GoogleScreenFolderList(
    private val stack: MutableState<List<Pair<String, String>>>,
    private val error: MutableState<String>,
    private val folders: MutableState<List<DriveFile>?>
) {

    @Composable
    fun Content() {
        Column {
            // Back appears only when at least two entries exist, so the first entry is never
            // removed. For example, a stack of [root, A] shows Back, and tapping it leaves [root].
            val canGoBack = stack.value.size > 1
            if (canGoBack) {
                TextButton(
                    onClick = {
                        stack.value = stack.value.dropLast(1)
                    },
                    content = { Text("Back") }
                )
            }
            if (error.value.isNotBlank()) {
                Text(text = error.value, color = MaterialTheme.colorScheme.error)
            }
            // Null and empty mean different things: null shows a spinner, while an empty list
            // shows the "No folders here" message.
            val subfolders = folders.value
            if (subfolders == null) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            } else {
                // Caps the lazy list at 360dp so that it scrolls within the Column instead of
                // growing without bound.
                val listModifier = Modifier.heightIn(max = 360.dp)
                LazyColumn(modifier = listModifier) {
                    // Folders are keyed by their Drive id
                    val folderKey: (DriveFile) -> Any = { it.id }
                    // Keys must be unique across the list because LazyColumn rejects duplicate
                    // keys, so each folder id may appear only once.
                    items(
                        count = subfolders.size,
                        key = { index: Int -> folderKey(subfolders[index]) },
                        contentType = { null },
                        itemContent = { index: Int ->
                            val item = subfolders[index]
                            GoogleScreenFolderRow(item, stack)
                        }
                    )
                    // Added after the zero folder rows, so the message is the list's only item.
                    if (subfolders.isEmpty()) {
                        item { Text("No folders here", Modifier.padding(vertical = 10.dp)) }
                    }
                }
            }
        }
    }

    @Composable
fun GoogleScreenFolderRow(file: DriveFile, stack: MutableState<List<Pair<String, String>>>) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Appends this folder as the new last entry. Any stack then has at least two
                    // entries, so the Back button appears.
                    stack.value = stack.value + Pair(file.id, file.name)
                }
                .padding(horizontal = 0.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null content description marks the icon as decorative. Long names are cut to one
            // ellipsized line.
            Icon(Icons.Filled.Folder, null, Modifier.size(20.dp))
            Text(
                file.name,
                modifier = Modifier.padding(start = 12.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
