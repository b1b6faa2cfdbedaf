package uk.jj.shelfmark.ui

import android.content.Context
import uk.jj.shelfmark.data.Book

/** Files the book under the category at [path]. */
suspend fun setCategoryAction(context: Context, book: Book, path: String) {
    // Only the book's id is passed on; path goes through unchanged.
    Actions.setCategory(context, book.id, path)
}
