/*
 * Flips the given book's hidden flag through Actions when invoked from a coroutine.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import uk.jj.shelfmark.data.Book

internal class DuplicateHiddenToggle(
    val context: Context,
    val book: Book,
) {
    suspend operator fun invoke() {
        Actions.setHidden(context, book.id, !book.hidden)
    }
}
