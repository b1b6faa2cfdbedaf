package uk.jj.shelfmark.ui

import android.content.Context
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookCollection

/** Adds the book to, or removes it from, an existing collection. */
internal suspend fun setInCollectionAction(
    context: Context,
    c: BookCollection,
    b: Book,
    on: Boolean,
) {
    // Membership is keyed by the book's md5, not by a book id.
    Actions.setInCollection(context, c.id, b.md5, on)
}
