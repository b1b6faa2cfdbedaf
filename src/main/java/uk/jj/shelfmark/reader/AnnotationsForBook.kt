/*
 * Loads the annotations stored for a book, keyed by its md5.
 */
package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

private suspend fun ReaderActivity.annotationsForBook(fresh: Book) =
    db.annotations().forBook(fresh.md5)
