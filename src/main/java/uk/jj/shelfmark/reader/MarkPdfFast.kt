package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Book

private suspend fun ReaderActivity.markPdfFast(b: Book) {
        // Re-reads the row so only pdfFast changes, not stale fields of b.
        val book = db.books().byId(b.id) ?: return
        db.books().update(book.copy(pdfFast = true))
    }
