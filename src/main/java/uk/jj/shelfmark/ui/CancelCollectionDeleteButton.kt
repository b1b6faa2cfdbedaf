/*
 * Renders a Cancel text button that backs out of a pending collection delete by clearing the
 * shared deleting state to null.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.BookCollection

internal class CancelCollectionDeleteButton(private val deleting: MutableState<BookCollection?>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { deleting.value = null },
            content = { Text("Cancel") })
    }
}
