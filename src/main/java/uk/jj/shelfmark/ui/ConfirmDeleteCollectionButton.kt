/*
 * Renders a Delete text button; a click clears the shared deleting state and launches
 * Actions.deleteCollection for the captured collection on the given scope.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.BookCollection

internal class ConfirmDeleteCollectionButton(private val scope: CoroutineScope,
        private val context: android.content.Context,
        private val collection: BookCollection,
        private val deleting: MutableState<BookCollection?>) {
    @Composable
    operator fun invoke() {
        // The state clears inside the click itself, and the delete runs afterwards in the launched
        // coroutine.
        TextButton(onClick = { deleting.value = null; scope.launch { Actions.deleteCollection(context, collection) } },
            content = { Text("Delete") })
    }
}
