package uk.jj.shelfmark.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookCollection
import uk.jj.shelfmark.data.BookLite
import uk.jj.shelfmark.data.CollectionBook
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.Shelves
import uk.jj.shelfmark.reader.ReaderActivity
import uk.jj.shelfmark.sync.SyncManager

/**
 * The book actions every screen shares: open, import, the list query, and the edits a book or a
 * collection takes. Edits that sync carries (reading state, manual category, collections) stamp
 * their change time and ask for a sync.
 */
object Actions {

    fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

    /** Opens the book in the reader, downloading it from Drive first when it is not on the phone. */
    fun open(ctx: Context, scope: CoroutineScope, id: Long) {
        scope.launch { openNow(ctx, id) }
    }

    /** The details sheet's Read / Download pill; it goes on after the sheet (and its scope) closes. */
    suspend fun openOrDownload(ctx: Context, book: Book) = withContext(NonCancellable) { openNow(ctx, book.id) }

    private suspend fun openNow(ctx: Context, id: Long) {
        var book = AppDb.get(ctx).books().byId(id) ?: return
        val local = book.path?.let { File(it).exists() } == true
        if (!local) {
            if (book.driveId == null) return toast(ctx, "This book is not on the phone at the moment")
            book = try {
                DriveLibrary.download(ctx, id)
            } catch (e: IOException) {
                return toast(ctx, "Could not download the book: ${e.message}")
            }
        }
        ReaderActivity.open(ctx, book)
    }

    /** Start of the "recently added" window. */
    fun recentSince(): Long = System.currentTimeMillis() - BookFilter.RECENT_DAYS * 86_400_000L

    /**
     * The rows of one book list as [BookLite] columns. [kind] picks the list ([arg] is its author,
     * series, stored category, shown shelf path or collection id), [q] searches title, author and
     * series, [names] are the author's other spellings, and [order] is a sort key.
     */
    fun query(kind: String, arg: String, q: String, order: String, filter: BookFilter, pdfs: Boolean,
              since: Long, names: List<String>? = null): SupportSQLiteQuery {
        val clause = ArrayList<String>()
        val args = ArrayList<Any>()
        // Hidden books appear only in their own list.
        clause.add(if (kind == "hidden") "hidden = 1" else "hidden = 0")
        if (!pdfs) clause.add("format != 'pdf'")
        when (kind) {
            "author" -> (names ?: listOf(arg)).let { n ->
                clause.add("author IN (${n.joinToString { "?" }})"); args.addAll(n)
            }
            "series" -> { clause.add("series = ?"); args.add(arg) }
            "cat" -> { clause.add("catPath = ?"); args.add(arg) }
            "shelf" -> Shelves.where(arg.split(" / ")).let { (c, a) -> clause.add(c); args.addAll(a) }
            "collection" -> {
                clause.add("md5 IN (SELECT md5 FROM collection_books WHERE collectionId = ? AND deleted = 0)")
                args.add(arg)
            }
            "fav" -> clause.add("favorite = 1")
            "toread" -> clause.add("toRead = 1")
            "finished" -> clause.add("finishedAt > 0")
        }
        if (q.isNotBlank()) {
            clause.add("(title LIKE ? OR author LIKE ? OR series LIKE ?)")
            repeat(3) { args.add("%${q.trim()}%") }
        }
        filter.where(since).let { (c, a) -> clause.addAll(c); args.addAll(a) }
        val by = when (order) {
            "added" -> "addedAt DESC"
            "title" -> "title COLLATE NOCASE"
            "author" -> "author COLLATE NOCASE, series COLLATE NOCASE, seriesIndex, title COLLATE NOCASE"
            "progress" -> "progress DESC, lastOpenedAt DESC"
            "series" -> "seriesIndex IS NULL, seriesIndex, title COLLATE NOCASE"
            else -> "lastOpenedAt DESC, addedAt DESC"
        }
        return SimpleSQLiteQuery(
            "SELECT ${BookLite.COLS} FROM books WHERE ${clause.joinToString(" AND ")} ORDER BY $by, id DESC",
            args.toTypedArray(),
        )
    }

    /** Creates a collection and returns its id. */
    suspend fun newCollection(ctx: Context, name: String): String {
        val id = UUID.randomUUID().toString()
        AppDb.get(ctx).collections().upsert(BookCollection(id, name.trim(), System.currentTimeMillis()))
        SyncManager.requestSync(ctx)
        return id
    }

    /** Deletes a collection; the tombstone lets sync carry the delete to other devices. */
    suspend fun deleteCollection(ctx: Context, c: BookCollection) {
        AppDb.get(ctx).collections().upsert(c.copy(deleted = true, modifiedAt = System.currentTimeMillis()))
        SyncManager.requestSync(ctx)
    }

    suspend fun setInCollection(ctx: Context, collId: String, md5: String, on: Boolean) {
        AppDb.get(ctx).collections().upsert(CollectionBook(collId, md5, System.currentTimeMillis(), deleted = !on))
        SyncManager.requestSync(ctx)
    }

    /** A category picked by hand: it outranks every lookup and goes along with sync. */
    suspend fun setCategory(ctx: Context, id: Long, path: String) =
        edit(ctx, id) { it.copy(catPath = path, catSource = Book.CAT_MANUAL, catAt = System.currentTimeMillis()) }

    suspend fun setDetails(ctx: Context, id: Long, title: String, author: String, series: String, index: Double?) =
        edit(ctx, id) {
            val seriesSource = if (series != it.series || index != it.seriesIndex) Book.SERIES_MANUAL else it.seriesSource
            it.copy(title = title, author = author, series = series, seriesIndex = index, seriesSource = seriesSource)
        }

    suspend fun setHidden(ctx: Context, id: Long, hidden: Boolean) = edit(ctx, id) { it.copy(hidden = hidden) }

    suspend fun toggleFavorite(ctx: Context, book: Book) =
        edit(ctx, book.id) { it.copy(favorite = !it.favorite, favAt = System.currentTimeMillis()) }

    suspend fun toggleToRead(ctx: Context, book: Book) =
        edit(ctx, book.id) { it.copy(toRead = !it.toRead, toReadAt = System.currentTimeMillis()) }

    suspend fun toggleFinished(ctx: Context, book: Book) = edit(ctx, book.id) {
        val now = System.currentTimeMillis()
        it.copy(finishedAt = if (it.finishedAt > 0) 0 else now, finAt = now)
    }

    /** Changes the current row (not a snapshot a screen holds), then asks for a sync. */
    private suspend fun edit(ctx: Context, id: Long, change: (Book) -> Book) {
        val dao = AppDb.get(ctx).books()
        dao.update(change(dao.byId(id) ?: return))
        SyncManager.requestSync(ctx)
    }

    /** Deletes the book's file. A book also in Drive keeps its row, without a path. */
    suspend fun deleteFile(ctx: Context, id: Long): Boolean = withContext(Dispatchers.IO) {
        val dao = AppDb.get(ctx).books()
        val book = dao.byId(id) ?: return@withContext false
        val file = File(book.path ?: return@withContext false)
        if (file.exists() && !file.delete()) return@withContext false
        if (book.driveId != null) dao.update(book.copy(path = null)) else dao.delete(book)
        true
    }

    /** Sends the unsorted books back to the lookup and restarts it. */
    suspend fun recheckFiles(ctx: Context, pdfs: Boolean) {
        AppDb.get(ctx).books().recheckUnsorted(pdfs)
        LookupWorker.start(ctx, true)
    }

    /** Shares the book's title and author as text. */
    fun share(ctx: Context, book: Book) {
        val text = if (book.author.isBlank()) book.title else "${book.title} by ${book.author}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ctx.startActivity(Intent.createChooser(send, null).apply {
            if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /** Keeps a downloaded Drive book in Drive only, freeing its copy on the phone. */
    suspend fun syncToDrive(ctx: Context, book: Book) {
        DriveLibrary.removeDownload(ctx, book)
        toast(ctx, "Removed from the phone. The book stays in Google Drive.")
    }
}
