package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.BookLite

/** Selects the given book for the details view. */
internal class BookListSelectAction(
    private val book: BookLite,
    private val details: MutableState<Long?>
) : Function0<Unit> {
    override fun invoke() {
        // Replaces any earlier selection with this book's id.
        details.value = book.id
    }
}
