/*
 * Lists duplicate books in two sets of groups: books whose files share an md5, and books whose
 * titles match ignoring case. Both sets come from DAO flows, are regrouped with dupGroups and
 * collected as state, then go with the shared deleting state to DuplicatesScreenContent, whose
 * rows are drawn by DuplicateCopyRow. A row's delete icon only stores its book in deleting. The
 * confirmation dialog here reads that book, and its buttons either clear it or run the delete. The
 * hide switch on each row flips the book's hidden flag on this screen's coroutine scope.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Book

/** Identical files (same md5) and same-title books, each copy with a hide switch and a delete. */
@Composable
fun DuplicatesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dao = remember { uk.jj.shelfmark.data.AppDb.get(context).books() }
    // groupBy keeps the order in which each key is first seen, so the groups follow the DAO's row
    // order.
    val exact by remember { dao.identicalDuplicates().map { dupGroups(it) { b -> b.md5 } } }.collectAsState(emptyList())
    // Titles are lowercased before grouping, so "Dune" and "dune" land in the same group.
    val titles by remember { dao.titleDuplicates().map { dupGroups(it) { b -> b.title.lowercase() } } }.collectAsState(emptyList())
    val deleting = remember { mutableStateOf<Book?>(null) }
    Scaffold(topBar = { Top("Duplicates", onBack) }) { pad ->
        DuplicatesScreenContent(exact, scope, context, titles, deleting)(pad)
    }
    // The dialog text shows the file path, or the file name when there is no path.
    deleting.value?.let { b ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { DuplicatesScreenDeleteButton(scope, context, b, deleting)() },
            dismissButton = { DuplicatesScreenCancelButton(deleting)() },
            title = { Text("Delete this file?") },
            text = { Text(b.path ?: b.fileName) },
        )
    }
}

/** Splits the DAO's rows, which come ordered by their group, into groups by [key]. */
internal fun dupGroups(books: List<Book>, key: (Book) -> String): List<List<Book>> =
    books.groupBy(key).values.toList()

/**
 * A full-width rounded box on the surface-variant colour with a fixed 16 by 8 dp outer margin. The
 * padding argument sets only the space around the text inside.
 */
@Composable
internal fun Banner(text: String, padding: Dp) =
    Surface(Modifier.fillMaxWidth().padding(16.dp, 8.dp), RoundedCornerShape(10.dp), MaterialTheme.colorScheme.surfaceVariant) {
        Text(text, Modifier.padding(padding), style = MaterialTheme.typography.bodyMedium)
    }

/** One copy in a duplicate group: format, size and place, the hide switch, and delete for a local file. */
@Composable
internal fun DuplicateCopyRow(scope: CoroutineScope, context: Context, deleting: MutableState<Book?>, b: Book) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Format and size are joined with a spaced middle dot, for example "EPUB  ·  "
            // followed by the output of fmtSize.
            Text(listOf(b.format.uppercase(), fmtSize(b.size)).joinToString("  ·  "), style = MaterialTheme.typography.bodyMedium)
            // A null path is treated as a book held in Google Drive, and the row then names its
            // file instead.
            Text(b.path ?: "In Google Drive: ${b.fileName}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text("Hidden", Modifier.padding(end = 6.dp), style = MaterialTheme.typography.labelSmall)
        // The switch shows the hidden value of this book snapshot. The toggle suspends, so it is
        // launched on the screen's scope.
        Switch(b.hidden, { scope.launch { DuplicateHiddenToggle(context, b)() } })
        // Delete is offered only for books with a local path. Tapping it records the book in
        // deleting, and DuplicatesScreen then asks for confirmation.
        if (b.path != null) IconButton({ deleting.value = b }) { Icon(Icons.Default.Delete, "Delete file") }
    }
}
