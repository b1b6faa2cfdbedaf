/*
 * Shows the books being read as a titled Shelf inside one lazy list item; one callback opens a
 * book through Actions.open and the other records its id in details.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Book

@Composable
internal fun LazyItemScope.HomeInProgressItem(
    context: Context,
    scope: CoroutineScope,
    reading: State<List<Book>>,
    details: MutableState<Long?>,
) {
    // With reading [a, b, c] the shelf gets [b, c]; an empty or one-book list gives an empty
    // shelf, since drop(1) never fails.
    Shelf(
        "In progress",
        // The first book in progress is left out of this shelf.
        reading.value.drop(1),
        { book: Book -> Actions.open(context, scope, book.id) },
        { book: Book -> details.value = book.id },
    )
}
