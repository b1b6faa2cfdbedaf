package uk.jj.shelfmark.ui

/**
 * Click callback bound to one book; each call hands it to moreScreensGoToBook.
 */
internal class BookActionLambda(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val book: uk.jj.shelfmark.data.Book,
) : () -> Unit {

    override fun invoke() {
        moreScreensGoToBook(context, scope, book)
    }
}
