/*
 * Renders the action chips of a book details sheet inside a flow row. Toggle chips launch suspend
 * Actions calls in the given scope and draw their selection from the passed book. The Collections,
 * Edit details and Delete chips only set caller-owned MutableState flags, leaving what follows to
 * the caller. The Sync to Drive and Delete chips appear only when the book has a local path, and
 * Sync to Drive also needs a Drive id.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Book

/** Favorite, reading-state and library action pills of the book details sheet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PillFlowContent(
    book: Book,
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
    pickCollections: MutableState<Boolean>,
    editDetails: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // Selection reads book.favorite as passed in, so the chip updates only when the caller
    // recomposes with a changed book.
    FilterChip(
        selected = book.favorite,
        onClick = { scope.launch { Actions.toggleFavorite(context, book) } },
        label = { Text("Favorite") },
        leadingIcon = {
            Icon(
                if (book.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null,
            )
        },
    )
    FilterChip(
        selected = book.toRead,
        onClick = { scope.launch { Actions.toggleToRead(context, book) } },
        label = { Text("To read") },
    )
    // Any finishedAt above zero counts as finished, so a value of 0 or below shows the chip
    // unselected.
    FilterChip(
        selected = book.finishedAt > 0,
        onClick = { scope.launch { Actions.toggleFinished(context, book) } },
        label = { Text("Finished") },
    )
    // Only raises the caller's flag, and this chip does not dismiss the sheet.
    AssistChip(
        onClick = { pickCollections.value = true },
        label = { Text("Collections") },
    )
    AssistChip(
        onClick = { editDetails.value = true },
        label = { Text("Edit details") },
    )
    AssistChip(
        onClick = { scope.launch { Actions.share(context, book) } },
        label = { Text("Share") },
    )
    // Only books with a local file that is also stored on Drive.
    if (book.path != null && book.driveId != null) {
        AssistChip(
            onClick = { scope.launch { Actions.syncToDrive(context, book) } },
            label = { Text("Sync to Drive") },
        )
    }
    // onDismiss runs right after the launch, so the sheet closes without waiting for
    // openOrDownload to finish. The label is "Read" for a book with a path and "Download"
    // otherwise.
    AssistChip(
        onClick = {
            scope.launch { Actions.openOrDownload(context, book) }
            onDismiss()
        },
        label = { Text(if (book.path != null) "Read" else "Download") },
    )
    // Asks for confirmation through confirmDelete instead of deleting here.
    if (book.path != null) {
        AssistChip(
            onClick = { confirmDelete.value = true },
            label = { Text("Delete") },
        )
    }
}
