/*
 * Renders the book at an index as a BookTile: a tap calls openBook, and a long press calls
 * showDetails with the shared details state. seriesBadge is true only when kind equals "series"
 * exactly.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.BookLite

/** Lazy-grid cell for one book; the tile flag is set when [kind] is "series". */
class BookTileItem(
    private val items: List<BookLite>,
    private val kind: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val details: MutableState<BookLite?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val it = items[index]
        val square = kind == "series"
        // Remembered per context, scope and book, so recomposition keeps the same lambda.
        val onClick = remember(context, scope, it) { { openBook(context, scope, it) } }
        val onLong = remember(it) { { showDetails(it, details) } }
        BookTile(it, seriesBadge = square, onClick = onClick, onLong = onLong)
    }
}
