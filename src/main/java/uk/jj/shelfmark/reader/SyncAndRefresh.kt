package uk.jj.shelfmark.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.sync.SyncManager

private suspend fun ReaderActivity.syncAndRefresh(book: Book, id: Long) {
        // Captured before syncing so a newer remote save can be detected.
        val posAt = book.posAt
        SyncManager.sync(this)
        val fresh = withContext(Dispatchers.IO) { db.books().byId(id) } ?: return
        // Offer the remote position only if it is newer, at a different cfi, over 1% progress
        // apart, and relocations is at most one.
        if (fresh.posAt > posAt && fresh.cfi != null && fresh.cfi != st.loc.cfi
            && abs(fresh.progress - st.loc.fraction) > 0.01f && relocations <= 1
        ) st.remote = fresh
        // Reload annotations when the stored count differs from the local list.
        val all = withContext(Dispatchers.IO) { db.annotations().forBook(fresh.md5) }
        if (all.size != st.annotations.size) {
            st.annotations.clear()
            st.annotations.addAll(all)
            if (st.opened) js("SM.setAnnotations(${annotationsJson()})")
        }
    }

/**
 * The reader's sync on opening a book ([book] as it was loaded, row [id]): syncs, then offers a
 * newer position from another device and reloads the notes when they changed.
 */
internal suspend fun SyncManager.pull(activity: ReaderActivity, book: Book, id: Long) =
    activity.syncAndRefresh(book, id)
