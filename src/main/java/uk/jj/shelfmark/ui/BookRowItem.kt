/*
 * Renders the book at an index as a BookRow: a tap calls openBook, and a long press calls
 * showDetails with the shared details state.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.BookLite

/** Lazy-list row for one book, with remembered tap and long-press callbacks. */
class BookRowItem(
    private val items: List<BookLite>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val details: MutableState<BookLite?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val it = items[index]
        // Keyed on context, scope and the book, so recomposition reuses the same lambda until one
        // of them changes.
        val onClick = remember(context, scope, it) { { openBook(context, scope, it) } }
        val onLong = remember(it) { { showDetails(it, details) } }
        BookRow(it, onClick, onLong)
    }
}
