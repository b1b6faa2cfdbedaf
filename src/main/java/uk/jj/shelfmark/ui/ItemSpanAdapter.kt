package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.jj.shelfmark.data.BookLite

/** Maps an item index to the span computed by [span] for that item. */
class ItemSpanAdapter(
    private val span: (LazyGridItemSpanScope, BookLite) -> GridItemSpan,
    private val items: List<BookLite>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index is looked up in the same list the grid counts; an index past its end throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
