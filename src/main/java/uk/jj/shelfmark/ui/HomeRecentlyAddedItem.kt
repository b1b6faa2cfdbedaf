/*
 * Shows the recently added books as a titled Shelf in one lazy list item, passing the whole list
 * on unfiltered.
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
internal fun LazyItemScope.HomeRecentlyAddedItem(
    context: Context,
    scope: CoroutineScope,
    recent: State<List<Book>>,
    details: MutableState<Long?>,
) {
    // The first callback opens the book in the given scope; the second only stores its id in
    // details, without opening it.
    Shelf(
        "Recently added",
        recent.value,
        { book: Book -> Actions.open(context, scope, book.id) },
        { book: Book -> details.value = book.id },
    )
}
