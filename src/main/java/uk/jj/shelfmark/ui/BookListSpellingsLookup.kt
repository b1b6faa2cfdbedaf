package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.BookDao
import uk.jj.shelfmark.lookup.AuthorTools

/**
 * Every recorded spelling of the author named by [key], among the books or the PDFs.
 */
internal suspend fun bookListSpellingsLookup(
    dao: BookDao,
    pdfs: Boolean,
    key: String,
): List<String> = AuthorTools.rawsFor(dao.authorRawsNow(pdfs), key)
