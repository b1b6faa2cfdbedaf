package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book

/** Pulls the collections [book] is in and records them as the sheet's current set. */
suspend fun loadCollections(db: AppDb, book: Book, mine: MutableState<Set<String>>) {
    // Looked up by md5, not id; the result replaces the previous set rather than merging with it.
    mine.value = db.collections().idsForBook(book.md5).toSet()
}
