/*
 * Reads the book row for an id from the database, as nullable.
 */
package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

private suspend fun ReaderActivity.freshBook(id: Long): Book? = db.books().byId(id)
