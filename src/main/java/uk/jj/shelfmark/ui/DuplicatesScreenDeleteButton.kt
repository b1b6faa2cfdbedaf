/*
 * Renders a Delete file button that clears the shared deleting state, then deletes the book's file
 * in a coroutine.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Book

internal class DuplicatesScreenDeleteButton(
    val scope: CoroutineScope,
    val context: Context,
    val book: Book,
    val deleting: MutableState<Book?>,
) {
    @Composable
    operator fun invoke() {
        // The state is cleared before the launch, so the selection ends even if deletion later
        // fails.
        TextButton(onClick = {
            deleting.value = null
            scope.launch {
                // A false result from deleteFile shows a toast.
                if (!Actions.deleteFile(context, book.id)) Actions.toast(context, "Could not delete the file")
            }
        }) { Text("Delete file") }
    }
}
