/*
 * Looks up a book through the books DAO by id; result is nullable.
 */
package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

private suspend fun ReaderActivity.bookById(id: Long): Book? =
    db.books().byId(id)
