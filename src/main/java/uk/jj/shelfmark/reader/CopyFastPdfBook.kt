package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

private suspend fun ReaderActivity.copyFastPdfBook(b: Book) {
        // Re-reads the row so only fastPdf changes, not stale fields of b.
        val book = db.books().byId(b.id) ?: return
        db.books().update(book.copy(pdfFast = true))
    }
