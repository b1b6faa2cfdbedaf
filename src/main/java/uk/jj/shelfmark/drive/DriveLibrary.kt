package uk.jj.shelfmark.drive

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.Names
import uk.jj.shelfmark.scan.Metadata
import uk.jj.shelfmark.scan.Scanner

// The Drive back-end: read the folders you chose into the library and
// download books on demand.
object DriveLibrary {

    val state = MutableStateFlow(DriveState())

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun start(context: Context, force: Boolean = false) {
        if (job?.isActive == true && !force) return
        val app = context.applicationContext
        val previous = job
        job = appScope.launch {
            // The new run waits for the old one to finish cancelling, so two index runs never
            // write to the library at once.
            previous?.cancelAndJoin()

            // Failures are swallowed here because index has already put its message in state.
            // Lookups start only after a walk that succeeds.
            runCatching { index(app) }.onSuccess {
                LookupWorker.start(app)
            }
        }
    }

    // Download a book file into the library folder and return the updated row.
    suspend fun download(context: Context, bookId: Long): Book = withContext(Dispatchers.IO) {
        val dao = AppDb.get(context).books()
        val book = dao.byId(bookId) ?: throw IOException("Book not found")
        // A row whose recorded file has gone missing is downloaded again rather than returned.
        book.path?.let { existing -> if (File(existing).exists()) return@withContext book }
        val driveId = book.driveId ?: throw IOException("This book is not in Drive")
        updateProgress(bookId, 0f)
        try {
            val token = GoogleAuth.token(context)
            val baseName = book.fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                .ifBlank { "book.${book.format}" }
            var target = File(Scanner.booksDir(context), baseName)
            var n = 1
            // Name clashes get a counter, e.g. "book.epub" becomes "book (1).epub", then "book
            // (2).epub".
            while (target.exists()) {
                target = File(Scanner.booksDir(context),
                    baseName.substringBeforeLast('.') + " ($n)." + baseName.substringAfterLast('.'))
                n++
            }
            DriveApi.download(token, driveId, target) { done ->
                if (book.size > 0) updateProgress(bookId, (done.toFloat() / book.size).coerceIn(0f, 1f))
            }
            val meta = Metadata.read(target, book.format)
            // The row is read again because it may have changed during the download. If it has
            // been deleted, the earlier snapshot is used.
            val current = dao.byId(bookId) ?: book
            var updated = current.copy(
                path = target.absolutePath, size = target.length(), fileMtime = target.lastModified()
            )
            // A "drive:" md5 is a placeholder for a file with no Drive checksum. It is replaced by
            // the real hash once the bytes are local, before the cover below is saved under it.
            if (updated.md5.startsWith("drive:")) updated = updated.copy(md5 = Scanner.md5(target))
            // Fill in what the row lacks from the file's own metadata.
            val coverFixed = if (updated.coverPath == null && meta.cover != null)
                updated.copy(coverPath = Scanner.saveCover(context, updated.md5, meta.cover)) else updated
            val descFixed = if (coverFixed.description.isBlank())
                coverFixed.copy(description = meta.description.take(4000)) else coverFixed
            val subjFixed = if (descFixed.subjects.isBlank())
                descFixed.copy(subjects = meta.subjects.joinToString("\n").take(2000)) else descFixed
            // The file's series tag is used only when no series was set from elsewhere.
            val fixed = if (subjFixed.series.isBlank() && subjFixed.seriesSource == Book.SERIES_FILE
                    && meta.series.isNotBlank())
                subjFixed.copy(series = meta.series, seriesIndex = meta.seriesIndex ?: subjFixed.seriesIndex)
            else subjFixed
            dao.update(fixed)
            fixed
        } finally {
            // Runs on failure and cancellation too, so a book is never left showing as
            // downloading.
            updateProgress(bookId, null)
        }
    }

    // update retries on a concurrent change, so no other download's progress or status is lost.
    private fun updateProgress(id: Long, progress: Float?) = state.update { cur ->
        // A fresh map is built, so the state flow sees a changed value.
        val map = cur.downloading.toMutableMap()
        if (progress == null) map.remove(id) else map[id] = progress
        cur.copy(downloading = map)
    }

    // Walk the chosen folders and upsert every book file found. Returns how
    // many new book rows were added.
    suspend fun index(context: Context): Int = withContext(Dispatchers.IO) {
        val prefs = Prefs.get(context)
        val db = AppDb.get(context)
        val dao = db.books()
        state.update { it.copy(running = true, message = "Reading your folders…") }
        try {
        val token = GoogleAuth.token(context)
        // Each chosen folder is a root of the walk.
        val roots = prefs.driveFolders.map { it.first }

        // This snapshot is not updated by the walk. Rows inserted during this run are absent from
        // byDrive and byMd5.
        val existing = dao.all()
        val byDrive = existing.filter { it.driveId != null }.associateBy { it.driveId!! }
        val byMd5 = existing.groupBy { it.md5 }
        val seen = HashSet<String>()
        // Stops two Drive files with the same bytes from linking to the same local row.
        val claimed = HashSet<Long>() // existing rows claimed by this run, by id
        var added = 0

        // Walk and write in one go: each batch's book files are written as
        // soon as they are read, so the library fills up during the walk.
        walk(roots, { batch -> DriveApi.children(token, batch) }, onFiles = { found ->
            val files = found.filter { Metadata.formatOf(it.name) != null }
            if (files.isNotEmpty()) {
                val before = added
                db.withTransaction {
                    for (f in files) {
                        seen += f.id
                        val format = Metadata.formatOf(f.name)!!
                        val linked = byDrive[f.id]
                        if (linked != null) {
                            val renamed = linked.fileName != f.name
                            // Names are not re-read for a book whose category or
                            // metadata came from elsewhere.
                            val protectedName = linked.catSource == Book.CAT_MANUAL ||
                                linked.metaFromFile
                            // Only books not downloaded are renamed. Renaming resets the lookup
                            // counters so the new name is looked up again.
                            if (renamed && linked.path == null && !protectedName) {
                                val names = Names.parseFileName(f.name)
                                dao.update(linked.copy(title = names.title,
                                    author = names.author, fileName = f.name,
                                    lookupState = 0, lookupTries = 0))
                            }
                            continue
                        }
                        // A placeholder md5 can only match another row holding the same
                        // placeholder.
                        val md5 = f.md5 ?: "drive:${f.id}"
                        // A Drive file whose bytes match a local book is the
                        // same book: link rather than duplicate.
                        val localMatch = byMd5[md5]?.firstOrNull {
                            it.driveId == null && it.id !in claimed
                        }
                        if (localMatch != null) {
                            claimed += localMatch.id
                            dao.update(localMatch.copy(driveId = f.id))
                            continue
                        }
                        val names = Names.parseFileName(f.name)
                        // A copy already in the library, such as one linked to another Drive file,
                        // lends its cover, category and lookup state, so it is not looked up
                        // again.
                        val same = byMd5[md5]?.firstOrNull()
                        dao.insert(
                            Book(
                                md5 = md5,
                                title = names.title, author = names.author,
                                series = names.series, seriesIndex = names.seriesIndex,
                                format = format, driveId = f.id, fileName = f.name,
                                size = f.size, addedAt = System.currentTimeMillis(),
                                coverPath = same?.coverPath, coverUrl = same?.coverUrl,
                                catPath = same?.catPath ?: "", catSource = same?.catSource ?: 0,
                                lookupState = same?.lookupState ?: 0
                            )
                        )
                        added++
                    }
                }
                state.update { it.copy(message = "Reading your folders… ${seen.size} books so far") }
                // Look up metadata for the books this batch added while the
                // walk carries on.
                if (added > before) LookupWorker.start(context)
            }
        })

        // A Drive file that is no longer among the chosen folders loses its
        // link. A book you own locally keeps being yours; a book that only
        // ever existed in Drive leaves the library.
        db.withTransaction {
            for ((id, b) in byDrive) {
                if (id !in seen) {
                    // With no roots chosen, seen is empty and every linked row is unlinked or
                    // removed.
                    if (b.path != null) dao.update(b.copy(driveId = null))
                    else dao.delete(b)
                }
            }
        }

        // Set only after a complete walk.
        prefs.set("driveIndexedAt", System.currentTimeMillis())
        state.update { it.copy(
            running = false,
            message = if (roots.isEmpty()) "No folders chosen"
                else "${seen.size} books in your Drive folders"
        ) }
        added
        } catch (e: CancellationException) {
            state.update { it.copy(running = false, message = "") }
            throw e
        } catch (e: Exception) {
            val message = when (e) {
                is NeedsSignIn -> "Sign in to Google again in Settings"
                is UnknownHostException, is SocketTimeoutException,
                is ConnectException, is SocketException ->
                    "The internet connection dropped while reading your folders. " +
                        "The books found so far are kept. Tap \"Check folders for new books\" to carry on."
                else -> "Could not read Drive: ${e.message}"
            }
            state.update { it.copy(running = false, message = message) }
            // Rethrown so start skips the lookup worker.
            throw e
        }
    }

    // Free a downloaded Drive book's local copy (its Drive copy remains).
    suspend fun removeDownload(context: Context, book: Book) = withContext(Dispatchers.IO) {
        val path = book.path ?: return@withContext
        // A book with no Drive copy is never deleted here.
        if (book.driveId == null) return@withContext
        // Only files inside the books folder are deleted. A linked file elsewhere keeps both its
        // file and its path.
        if (path.startsWith(Scanner.booksDir(context).absolutePath)) {
            File(path).delete()
            AppDb.get(context).books().update(book.copy(path = null))
        }
    }

    // Walk the folder tree below `roots` breadth-first, fetching the children
    // of `size` folders at a time, at most 40 levels deep. Each batch's new
    // files reach onFiles as soon as they are read. Returns every file found,
    // deduped by id.
    suspend fun walk(
        roots: List<String>,
        fetch: suspend (List<String>) -> List<DriveFile>,
        size: Int = 25,
        onFiles: suspend (List<DriveFile>) -> Unit = {}
    ): List<DriveFile> {
        // Loop guard: a folder reached twice is read only once.
        val visited = HashSet<String>()
        val out = LinkedHashMap<String, DriveFile>()
        var frontier = mutableListOf<String>()
        // Blank and repeated roots are dropped.
        for (r in roots) if (r.isNotBlank() && visited.add(r)) frontier += r

        var depth = 0
        // The roots count as the first level, so at most 40 levels are fetched.
        while (frontier.isNotEmpty() && depth++ < 40) {
            val next = mutableListOf<String>()
            // For example, 60 folders with size 25 take three fetches: 25, 25 and 10.
            for (batch in frontier.chunked(size)) {
                val children = fetch(batch)
                val newFiles = mutableListOf<DriveFile>()
                for (c in children) {
                    when {
                        // Folders never enter out. A file seen again under another folder is not
                        // passed on twice.
                        c.mime == DriveApi.FOLDER -> if (visited.add(c.id)) next += c.id
                        out.putIfAbsent(c.id, c) == null -> newFiles += c
                    }
                }
                if (newFiles.isNotEmpty()) onFiles(newFiles)
            }
            frontier = next
        }
        return out.values.toList()
    }
}
