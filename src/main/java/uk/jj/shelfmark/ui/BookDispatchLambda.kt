package uk.jj.shelfmark.ui

/**
 * Click callback that passes its captured book and selectedBookId to moreScreensSelectBook.
 */
internal class BookDispatchLambda(
    private val book: uk.jj.shelfmark.data.Book,
    private val selectedBookId: androidx.compose.runtime.MutableState<Long?>,
) : () -> Unit {

    override fun invoke() {
        moreScreensSelectBook(selectedBookId, book)
    }
}
