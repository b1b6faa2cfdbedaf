/*
 * Invoking it passes context, scope and only the book's id to Actions.open; the rest of BookLite
 * goes unused.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.BookLite

/** Opens the given book. */
internal class BookListOpenAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val book: BookLite
) : Function0<Unit> {
    override fun invoke() {
        Actions.open(context, scope, book.id)
    }
}
