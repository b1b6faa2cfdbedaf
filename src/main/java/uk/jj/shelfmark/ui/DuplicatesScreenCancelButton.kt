/*
 * Renders a Cancel text button that sets the shared deleting state back to null, so no book stays
 * selected for deletion.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.Book

internal class DuplicatesScreenCancelButton(
    val deleting: MutableState<Book?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            deleting.value = null
        }) { Text("Cancel") }
    }
}
