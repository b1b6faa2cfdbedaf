package uk.jj.shelfmark.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.Names

/** Walks storage for book files, hashes new or changed ones and records them. */
object Scanner {

    val state = MutableStateFlow(ScanState())
    private val mutex = Mutex()

    // Survives the screen that started it.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Kick off a scan that keeps running even if its caller (a screen) goes away.
     *  [onDone] runs once on the main thread when this scan finishes. */
    fun start(context: Context, onDone: suspend (added: Int) -> Unit = {}) {
        val app = context.applicationContext
        appScope.launch {
            // A failed scan reports 0 added, but lookup still starts and onDone still runs.
            val added = runCatching { scan(app) }.getOrDefault(0)
            LookupWorker.start(app)
            onDone(added)
        }
    }

    private val SKIP_DIRS = setOf("Android", "DCIM", "Pictures", "Movies", "Music", "Alarms",
        "Notifications", "Ringtones", "Podcasts", "Recordings")
    // Text and RTF files smaller than these are skipped; any other format only needs to be non-empty.
    private const val MIN_TXT_BYTES = 40_000L
    private const val MIN_RTF_BYTES = 20_000L

    private fun wanted(file: File, format: String): Boolean = when (format) {
        "txt" -> file.length() >= MIN_TXT_BYTES
        "rtf" -> file.length() >= MIN_RTF_BYTES
        else -> file.length() > 0
    }

    private fun walk(dir: File, depth: Int, out: MutableList<Pair<File, String>>, includePdf: Boolean) {
        // The depth cap bounds the recursion on very deep or looping trees.
        if (depth > 12) return
        val kids = dir.listFiles() ?: return
        // Below the top level, a directory holding a .nomedia file is skipped unless it is named "Books".
        if (kids.any { it.name == ".nomedia" } && depth > 0 && dir.name != "Books") return
        for (f in kids) {
            // This also skips hidden directories and the .nomedia marker itself.
            if (f.name.startsWith(".")) continue
            if (f.isDirectory) {
                if (depth == 0 && f.name in SKIP_DIRS) continue
                walk(f, depth + 1, out, includePdf)
            } else {
                val fmt = Metadata.formatOf(f.name) ?: continue
                if (!includePdf && fmt == "pdf") continue
                if (wanted(f, fmt)) out.add(f to fmt)
            }
        }
    }

    /** The app's own Books folder on external storage, or in internal storage when there is none. */
    fun booksDir(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "Books").apply { mkdirs() }
    }

    fun coversDir(context: Context): File = File(context.filesDir, "covers").apply { mkdirs() }

    /**
     * Build a book record for [file]. Embedded metadata is preferred; when its title is blank or a
     * placeholder ("unknown"), the title/author parsed from the filename is used instead.
     */
    fun describe(context: Context, file: File, format: String, md5: String, existingCover: String? = null): Book {
        val md = Metadata.read(file, format)
        val fromName = Names.parseFileName(file.name)
        // "unknown" is matched case-insensitively. When the title is rejected, the embedded author
        // is ignored too.
        val metadataGood = md.title.isNotBlank() && !md.title.equals("unknown", true)

        val title = if (metadataGood) md.title else fromName.title
        val author = when {
            metadataGood && md.author.isNotBlank() && !md.author.equals("unknown", true) -> md.author
            else -> fromName.author
        }
        val series = md.series.ifBlank { fromName.series }
        val seriesIndex = md.seriesIndex ?: fromName.seriesIndex

        val description = md.description.take(4000)
        val subjects = md.subjects.joinToString("\n").take(2000)

        return Book(
            md5 = md5,
            title = title,
            author = author,
            series = series,
            seriesIndex = seriesIndex,
            format = format,
            path = file.absolutePath,
            fileName = file.name,
            size = file.length(),
            fileMtime = file.lastModified(),
            metaFromFile = metadataGood && md.author.isNotBlank(),
            addedAt = System.currentTimeMillis(),
            coverPath = existingCover ?: md.cover?.let { saveCover(context, md5, it) },
            description = description, subjects = subjects,
        )
    }

    fun md5(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // 16 digest bytes become 32 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Decode embedded cover bytes into the app's private storage; returns the file path. */
    fun saveCover(context: Context, md5: String, bytes: ByteArray): String? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // The sample size doubles while the halved width would still be at least 400. For example,
        // 1200 px wide gives sample 2, which decodes to 600 px. If the bounds decode fails,
        // outWidth is negative and sample stays 1.
        while (opts.outWidth / (sample * 2) >= 400) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val out = File(coversDir(context), "$md5.jpg")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
        out.absolutePath
    }.getOrNull()

    /**
     * Copies picked or opened documents into [booksDir], records them and starts lookups. Returns the
     * book each document became, in order. A document whose content is already on the device gives
     * that book and is not copied again; a cloud-only row with the same content is bound to the copy.
     * A document of an unknown kind, or one that cannot be read, is left out.
     */
    suspend fun addFiles(context: Context, uris: List<Uri>): List<Book> = mutex.withLock {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val dao = AppDb.get(app).books()
            val out = ArrayList<Book>()
            for (uri in uris) runCatching {
                var name = displayName(app, uri)
                // Some providers name a document without its extension; its MIME type then tells the kind.
                if (Metadata.formatOf(name) == null) MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(app.contentResolver.getType(uri))?.let { name += ".$it" }
                val format = Metadata.formatOf(name) ?: return@runCatching
                // The dot keeps a scan's walk off the half-copied file.
                val part = File(booksDir(app), ".import.part")
                app.contentResolver.openInputStream(uri)!!.use { input -> part.outputStream().use { input.copyTo(it) } }
                val hash = md5(part)
                val matches = dao.byMd5(hash)
                matches.firstOrNull { it.path != null && File(it.path).exists() }?.let {
                    part.delete(); out += it; return@runCatching
                }
                var target = File(booksDir(app), name)
                var n = 1
                // Name clashes get a counter, as Drive downloads do: "book (1).epub".
                while (target.exists()) target = File(booksDir(app),
                    name.substringBeforeLast('.') + " (${n++})." + name.substringAfterLast('.'))
                if (!part.renameTo(target)) return@runCatching
                val prior = matches.firstOrNull { it.path == null }
                if (prior != null) dao.update(prior.copy(path = target.absolutePath, size = target.length(),
                    fileMtime = target.lastModified()))
                else dao.insert(describe(app, target, format, hash))
                dao.byPath(target.absolutePath)?.let { out += it }
            }
            if (out.isNotEmpty()) LookupWorker.start(app)
            out
        }
    }

    /** The document's file name from its provider, else the last part of its Uri; kept to a safe file name. */
    private fun displayName(context: Context, uri: Uri): String {
        val named = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        return named.substringAfterLast('/').replace(Regex("[\\\\/:*?\"<>|]"), "_").trimStart('.').ifBlank { "book" }
    }

    /** Scan all book directories. Returns how many books were newly added. */
    suspend fun scan(context: Context): Int = mutex.withLock {
        withContext(Dispatchers.IO) {
            val dao = AppDb.get(context).books()
            state.value = ScanState(true)
            var newCount = 0
            try {
                // Gather every candidate file across all roots first (so "found" is meaningful).
                val found = ArrayList<Pair<File, String>>()
                val roots = buildList {
                    add(Environment.getExternalStorageDirectory())
                    add(booksDir(context))
                    // Entry 0 is the primary volume, which is already covered by
                    // getExternalStorageDirectory.
                    context.getExternalFilesDirs(null).drop(1).filterNotNull().forEach { sec ->
                        // sec is e.g. /storage/XXXX/Android/data/..../files — walk from the volume root
                        add(File(sec.absolutePath.substringBefore("/Android/")))
                    }
                }.distinctBy { it.absolutePath }
                val includePdf = Prefs.get(context).showPdfs
                // The Books folder starts at depth 1, so the top-level SKIP_DIRS filter does not
                // apply to its subfolders.
                for (root in roots) if (root.canRead()) walk(root, if (root == booksDir(context)) 1 else 0, found, includePdf)
                // Roots can overlap (the Books folder may sit under external storage), so files
                // found twice are collapsed by path.
                val candidates = found.distinctBy { it.first.absolutePath }
                state.value = ScanState(true, candidates.size, 0)

                val existing = dao.allLocal().associateBy { it.path!! }
                val seenPaths = candidates.map { it.first.absolutePath }.toSet()

                // Reconcile: drop (locally) books whose file vanished. If it was cloud-backed,
                // keep the row without a path; if not, remove it entirely.
                for ((path, book) in existing) {
                    // A row is dropped only when its file is really gone. A file that still exists
                    // but was filtered out this time (too small, PDFs turned off, under .nomedia)
                    // keeps its row.
                    if (path !in seenPaths && !File(path).exists()) {
                        if (book.driveId != null) dao.update(book.copy(path = null))
                        else dao.delete(book)
                    }
                }

                for ((file, format) in candidates) {
                    val ex = existing[file.absolutePath]
                    // Matching size and mtime are taken to mean unchanged content, so the file is
                    // not re-hashed. This keeps repeat scans cheap.
                    if (ex != null && ex.size == file.length() && ex.fileMtime == file.lastModified()) continue
                    state.value = ScanState(true, candidates.size, newCount, file.name)
                    val hash = try {
                        md5(file)
                    } catch (e: Exception) {
                        // An unreadable file is skipped without touching its row, so it is tried
                        // again on the next scan.
                        continue
                    }
                    if (ex != null) {
                        // The content changed in place, so only the hash, size and mtime are
                        // refreshed. Title and other metadata stay as they were.
                        dao.update(ex.copy(md5 = hash, size = file.length(), fileMtime = file.lastModified()))
                    } else {
                        // Find prior records with the same hash to inherit cover/metadata from.
                        val matches = dao.byMd5(hash)
                        // A row with no path is one whose file vanished while it was cloud-backed.
                        // Rebinding it keeps its id and state instead of creating a duplicate.
                        val prior = matches.firstOrNull { it.path == null }
                        if (prior != null) {
                            // Same book returns: bind to this path, reusing the cached cover.
                            val fresh = describe(context, file, format, hash, prior.coverPath)
                            dao.update(prior.copy(
                                path = file.absolutePath, size = file.length(), fileMtime = file.lastModified(),
                                coverPath = fresh.coverPath ?: prior.coverPath,
                                description = prior.description.ifBlank { fresh.description }))
                        } else {
                            // The same content already exists at another path. The new row copies
                            // its reading position and lookup state, but still counts as newly
                            // added.
                            val fresh = matches.firstOrNull() // maybe a record with a known cover
                            val book = describe(context, file, format, hash, fresh?.coverPath)
                                .let { c -> if (fresh != null) c.copy(coverUrl = fresh.coverUrl, progress = fresh.progress,
                                    cfi = fresh.cfi, posAt = fresh.posAt, catPath = fresh.catPath, catSource = fresh.catSource,
                                    lookupState = fresh.lookupState) else c }
                            dao.insert(book)
                            newCount++
                        }
                    }
                }
                Prefs.get(context).set("lastScan", System.currentTimeMillis())
                newCount
            } finally {
                // This runs even when the scan throws, so the UI never stays stuck in the running
                // state. The count is whatever was added so far.
                state.value = ScanState(false, state.value.found, newCount)
            }
        }
    }
}
