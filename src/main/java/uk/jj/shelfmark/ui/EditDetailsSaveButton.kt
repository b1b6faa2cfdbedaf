/*
 * Save button that leaves edit mode at once and starts saving the form's current values in a
 * coroutine on the given scope.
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

/** Save for the details-edit form — leaves edit mode and runs [saveDetailsAction]. */
@Composable
fun EditDetailsSaveButton(
    scope: CoroutineScope,
    context: Context,
    book: Book,
    editDetails: MutableState<Boolean>,
    title: MutableState<String>,
    author: MutableState<String>,
    series: MutableState<String>,
    index: MutableState<String>,
) {
    // Edit mode is cleared before the save coroutine runs, so the form closes without waiting for
    // the write. The field states are read only when the coroutine reaches saveDetailsAction.
    TextButton(onClick = {
        editDetails.value = false
        scope.launch { saveDetailsAction(context, book, title, author, series, index) }
    }) { Text("Save") }
}
