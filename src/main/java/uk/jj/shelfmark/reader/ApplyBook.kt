/*
 * Stores the given book in st, replacing the reader's current book.
 */
package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

private fun ReaderActivity.applyBook(book: Book) {
        st.book = book
    }
