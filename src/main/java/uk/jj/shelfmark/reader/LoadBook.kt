package uk.jj.shelfmark.reader

// ── Load ──────────────────────────────────────────────────────────────────────
private suspend fun PdfFastActivity.loadBook(id: Long) = db.books().byId(id)
