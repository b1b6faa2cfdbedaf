/*
 * Fetches a book's stored annotations from the database by its md5.
 */
package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

/**
 * Looks up by book.md5, whereas absorbMetadata looks books up by id.
 */
private suspend fun ReaderActivity.loadAnnotations(book: Book) =
  db.annotations().forBook(book.md5)
