/*
 * Draws the lazy-list row at an index by passing that book, with the coroutine scope, context and
 * shared deleting state, to DuplicateCopyRow.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Book

class DuplicateItemContent(private val items: List<Book>,
        private val coroutineScope: CoroutineScope,
        private val context: android.content.Context,
        private val deleting: MutableState<Book?>) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items makes this lookup throw.
        val b = this.items[index]
        DuplicateCopyRow(this.coroutineScope, this.context, this.deleting, b)
    }
}
