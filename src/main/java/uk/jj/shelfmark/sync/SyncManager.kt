package uk.jj.shelfmark.sync

import android.content.Context
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookCollection
import uk.jj.shelfmark.data.CollectionBook
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReadingLog
import uk.jj.shelfmark.data.ReadingStats
import uk.jj.shelfmark.drive.DriveApi
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.drive.NeedsSignIn
import kotlin.sequences.asSequence

/**
 * Syncs the library through one JSON file, shelfmark-sync.json, in Drive's
 * app data folder.
 *
 * Merging is last-modified-wins on each record's own timestamps, so the newest
 * state wins and a stale device cannot overwrite a newer finish/favourite/position.
 */
object SyncManager {
    private const val FILE = "shelfmark-sync.json"
    val busy = MutableStateFlow(false)
    /**
     * Serialises sync so two round trips never read and write the file at once.
     */
    private val mutex = Mutex()

    /** Library as JSON. Only books the user has actually touched get an entry. */
    suspend fun export(context: Context): JSONObject {
        val db = AppDb.get(context)
        val books = JSONObject()
        for (book in db.books().all()) {
            // These entries are skipped here and so never reach the remote file.
            if (book.md5.startsWith("drive:")) continue // Drive entries are never synced.
            // A book with no positive stamp and catSource other than 9 is left out. A missing
            // entry changes nothing on merge or apply.
            if (book.posAt <= 0 && book.favAt <= 0 && book.toReadAt <= 0 &&
                book.finAt <= 0 && book.catSource != Book.CAT_MANUAL
            ) {
                continue
            }
            // Of two entries with the same md5, the one with the newer position stays.
            val existing = books.optJSONObject(book.md5)
            // The first entry seen keeps its place on a tie in posAt.
            if (existing != null && existing.optLong("pt") >= book.posAt) continue
            books.put(
                book.md5,
                JSONObject().apply {
                    put("t", book.title)
                    put("a", book.author)
                    put("p", book.progress.toDouble())
                    put("c", book.cfi.orEmpty())
                    put("pt", book.posAt)
                    put("s", book.startedAt)
                    put("f", book.finishedAt)
                    put("ft", book.finAt)
                    put("fav", book.favorite)
                    put("favt", book.favAt)
                    put("tr", book.toRead)
                    put("trt", book.toReadAt)
                    // The category goes along only when catSource is 9.
                    if (book.catSource == Book.CAT_MANUAL) {
                        put("cat", book.catPath)
                        put("catt", book.catAt)
                    }
                },
            )
        }
        val ann = JSONArray()
        for (a in db.annotations().allIncludingDeleted()) {
            ann.put(
                JSONObject().apply {
                    put("id", a.id)
                    put("md5", a.md5)
                    put("k", a.kind)
                    put("cfi", a.cfi)
                    put("col", a.color)
                    put("x", a.text)
                    put("n", a.note)
                    put("ch", a.chapter)
                    put("p", a.progress.toDouble())
                    put("c", a.createdAt)
                    put("m", a.modifiedAt)
                    put("d", a.deleted)
                },
            )
        }
        val cols = JSONArray()
        for (c in db.collections().allIncludingDeleted()) {
            cols.put(JSONObject().put("id", c.id).put("name", c.name).put("m", c.modifiedAt).put("d", c.deleted))
        }
        val links = JSONArray()
        for (l in db.collections().allLinksIncludingDeleted()) {
            links.put(
                JSONObject().put("c", l.collectionId).put("md5", l.md5).put("m", l.modifiedAt).put("d", l.deleted),
            )
        }
        return JSONObject()
            .put("v", 1)
            .put("books", books)
            .put("ann", ann)
            .put("cols", cols)
            .put("links", links)
            .put("days", ReadingLog.export(context))
            .put("log", ReadingStats.export(context))
    }

    /**
     * Merge the remote library into the local one. Strictly-greater timestamps
     * win: equal means nothing new on the remote side, so nothing is touched.
     */
    suspend fun apply(context: Context, data: JSONObject) {
        val db = AppDb.get(context)
        // Reading log and stats merge themselves, ahead of the book loop.
        ReadingLog.apply(context, data.optJSONObject("days"))
        ReadingStats.apply(context, data.optJSONObject("log"))
        // The whole merge is one transaction.
        db.withTransaction {
            val books = data.optJSONObject("books") ?: JSONObject()
            // Only books already in the local library are updated. Remote entries for unknown md5s
            // are ignored, not created.
            for (book in db.books().all()) {
                val r = books.optJSONObject(book.md5) ?: continue
                var updated = book
                // optLong returns 0 for a missing key, so an absent stamp never beats a local
                // stamp of 0 or more.
                if (r.optLong("pt") > book.posAt) {
                    updated = updated.copy(
                        progress = r.optDouble("p", 0.0).toFloat(),
                        cfi = r.optString("c").ifBlank { null },
                        posAt = r.optLong("pt"),
                        // Keep Recently opened in step with where you left off.
                        lastOpenedAt = maxOf(book.lastOpenedAt, r.optLong("pt")),
                    )
                }
                // Earliest known start survives.
                if (r.optLong("s") > 0 && (book.startedAt == 0L || r.optLong("s") < book.startedAt)) {
                    updated = updated.copy(startedAt = r.optLong("s"))
                }
                // Finish state follows its own timestamp, so a cleared finish syncs too.
                if (r.optLong("ft") > book.finAt) {
                    updated = updated.copy(
                        finishedAt = r.optLong("f"),
                        finAt = r.optLong("ft"),
                    )
                }
                if (r.optLong("favt") > book.favAt) {
                    updated = updated.copy(favorite = r.optBoolean("fav"), favAt = r.optLong("favt"))
                }
                if (r.optLong("trt") > book.toReadAt) {
                    updated = updated.copy(toRead = r.optBoolean("tr"), toReadAt = r.optLong("trt"))
                }
                // A newer category stamp wins.
                if (r.has("cat") && r.optLong("catt") > book.catAt) {
                    updated = updated.copy(
                        catPath = r.optString("cat"),
                        catSource = Book.CAT_MANUAL,
                        catAt = r.optLong("catt"),
                    )
                }
                if (updated != book) db.books().update(updated)
            }
            // Highlights: newest version per id wins, tombstones included.
            val localAnn = db.annotations().allIncludingDeleted().associateBy { it.id }
            data.optJSONArray("ann")?.let { ann ->
                for (i in 0 until ann.length()) {
                    val r = ann.getJSONObject(i)
                    val id = r.optString("id")
                    val local = localAnn[id]
                    // An unknown id is inserted, and a known id is replaced only when the remote
                    // stamp is strictly newer.
                    if (local == null || r.optLong("m") > local.modifiedAt) {
                        db.annotations().upsert(
                            Annotation(
                                id = id,
                                md5 = r.optString("md5"),
                                kind = r.optString("k"),
                                cfi = r.optString("cfi"),
                                color = r.optString("col", "yellow"),
                                text = r.optString("x"),
                                note = r.optString("n"),
                                chapter = r.optString("ch"),
                                progress = r.optDouble("p", 0.0).toFloat(),
                                createdAt = r.optLong("c"),
                                modifiedAt = r.optLong("m"),
                                deleted = r.optBoolean("d"),
                            ),
                        )
                    }
                }
            }
            // Collections and membership, last-modified-wins like everything else.
            val localCols = db.collections().allIncludingDeleted().associateBy { it.id }
            data.optJSONArray("cols")?.let { cols ->
                for (i in 0 until cols.length()) {
                    val r = cols.getJSONObject(i)
                    val local = localCols[r.optString("id")]
                    if (local == null || r.optLong("m") > local.modifiedAt) {
                        db.collections().upsert(
                            BookCollection(id = r.optString("id"), name = r.optString("name"), modifiedAt = r.optLong("m"), deleted = r.optBoolean("d")),
                        )
                    }
                }
            }
            // Links have no id of their own, so collectionId and md5 joined by | form the key.
            // merge uses the same key.
            val localLinks = db.collections().allLinksIncludingDeleted().associateBy { "${it.collectionId}|${it.md5}" }
            data.optJSONArray("links")?.let { links ->
                for (i in 0 until links.length()) {
                    val r = links.getJSONObject(i)
                    val key = "${r.optString("c")}|${r.optString("md5")}"
                    val local = localLinks[key]
                    if (local == null || r.optLong("m") > local.modifiedAt) {
                        db.collections().upsert(
                            CollectionBook(
                                collectionId = r.optString("c"),
                                md5 = r.optString("md5"),
                                modifiedAt = r.optLong("m"),
                                deleted = r.optBoolean("d"),
                            ),
                        )
                    }
                }
            }
        }
    }

    /** Index a JSONArray's objects by key; a later object with the same key replaces an earlier one. */
    private fun <T> index(array: JSONArray?, key: (JSONObject) -> T): MutableMap<T, JSONObject> {
        // LinkedHashMap keeps first-insertion order, so output order follows the input even when a
        // later duplicate replaces an earlier one.
        val map = LinkedHashMap<T, JSONObject>()
        if (array != null) {
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped.
                val r = array.optJSONObject(i) ?: continue
                map[key(r)] = r
            }
        }
        return map
    }

    /** Pure merge of two snapshots, applied to neither library. Unit-testable. */
    fun merge(a: JSONObject, b: JSONObject): JSONObject {
        val am = a.optJSONObject("books") ?: JSONObject()
        val bm = b.optJSONObject("books") ?: JSONObject()
        val merged = JSONObject()
        // toSet drops md5s that appear in both snapshots.
        for (md5 in (am.keys().asSequence() + bm.keys().asSequence()).toSet()) {
            val x = am.optJSONObject(md5)
            val y = bm.optJSONObject(md5)
            // A book present on only one side is copied unchanged.
            if (x == null || y == null) {
                merged.put(md5, x ?: y)
                continue
            }
            merged.put(
                md5,
                JSONObject().apply {
                    // Title, author, progress and cfi all come from the side with the newer
                    // position. On equal pt that is x.
                    val pos = if (y.optLong("pt") > x.optLong("pt")) y else x
                    put("t", pos.optString("t"))
                    put("a", pos.optString("a"))
                    put("p", pos.optDouble("p", 0.0))
                    put("c", pos.optString("c"))
                    put("pt", pos.optLong("pt"))
                    // s means the earliest known start, not a last-write-wins field,
                    // otherwise a stale peer with s=0 can erase reading history.
                    put("s", listOf(x.optLong("s"), y.optLong("s")).filter { it > 0 }.minOrNull() ?: 0L)
                    // ft plus f is one unit: the timestamp decides, and f always
                    // comes from the same side. Mixing the two devices' fields
                    // mints a finishedAt that neither device ever held, e.g.
                    // X{ft=200,f=100} against Y{ft=150,f=150} yielding ft=200,f=150.
                    val fin = if (y.optLong("ft") > x.optLong("ft")) y else x
                    put("f", fin.optLong("f"))
                    put("ft", fin.optLong("ft"))
                    val fav = if (y.optLong("favt") > x.optLong("favt")) y else x
                    put("fav", fav.optBoolean("fav"))
                    put("favt", fav.optLong("favt"))
                    // Same newest-wins for the read-next list: a queue cleared on
                    // one device stays cleared rather than resurrecting from an
                    // older copy on the other.
                    val rd = if (y.optLong("trt") > x.optLong("trt")) y else x
                    put("tr", rd.optBoolean("tr"))
                    put("trt", rd.optLong("trt"))
                    // Another last-write-wins field: the most recently stamped
                    // category wins, same as favourites and finishing.
                    val cat = listOf(x, y).filter { it.has("cat") }.maxByOrNull { it.optLong("catt") }
                    if (cat != null) {
                        put("cat", cat.optString("cat"))
                        put("catt", cat.optLong("catt"))
                    }
                },
            )
        }
        // Union by key, newest version winning; a tombstone is just the
        // newest version of a deleted one, so it propagates the same way.
        fun mergeNewest(x: JSONArray?, y: JSONArray?, key: (JSONObject) -> String): JSONArray {
            val byId = index(x, key)
            for ((k, r) in index(y, key)) {
                val existing = byId[k]
                // A strictly newer m is needed to replace. Equal stamps keep x's version.
                if (existing != null && r.optLong("m") <= existing.optLong("m")) continue
                byId[k] = r
            }
            // x's keys keep their order, and keys found only in y follow in y's order.
            return JSONArray(byId.values)
        }
        return JSONObject()
            .put("v", 1)
            .put("books", merged)
            .put("ann", mergeNewest(a.optJSONArray("ann"), b.optJSONArray("ann")) { it.optString("id") })
            .put("cols", mergeNewest(a.optJSONArray("cols"), b.optJSONArray("cols")) { it.optString("id") })
            .put("links", mergeNewest(a.optJSONArray("links"), b.optJSONArray("links")) { it.optString("c") + "|" + it.optString("md5") })
            .put("days", ReadingLog.merge(a.optJSONObject("days"), b.optJSONObject("days")))
            .put("log", ReadingStats.merge(a.optJSONObject("log"), b.optJSONObject("log")))
    }

    /** Full round trip. Returns a status line for the UI. */
    suspend fun sync(context: Context): String = mutex.withLock {
        val prefs = Prefs.get(context)
        // When sync is off, busy is never set and the prefs stay untouched.
        if (!prefs.syncOn) return@withLock "Sync is off"
        // busy is reset in finally, so it returns to false on every exit path.
        busy.value = true
        try {
            withContext(Dispatchers.IO) {
                val token = GoogleAuth.token(context)
                val fileId = DriveApi.appDataFileId(token, FILE)
                val remote = fileId?.let { DriveApi.readText(token, it) }
                // A missing or unparsable remote file counts as an empty snapshot. The merge then
                // equals the local export, and since that text differs from the remote, the file
                // gets overwritten.
                val remoteJson = remote?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
                // Remote is passed as a and local as b. Every tie in merge keeps a, so when
                // timestamps are equal the remote copy wins.
                val merged = merge(remoteJson, export(context))
                // The merged snapshot is applied locally before the upload, so both sides end up
                // holding the same state.
                apply(context, merged)
                // Only write when the merge produced something the remote lacks.
                val mergedText = merged.toString()
                // When no file exists, remote is null and never equals mergedText, so the first
                // sync always writes. fileId is null in that case.
                if (mergedText != remote) DriveApi.writeAppData(token, FILE, fileId, mergedText)
            }
            // lastSync moves only on success, and a success clears the stored error.
            prefs.set("lastSync", System.currentTimeMillis())
            prefs.set("lastSyncError", "")
            "Synced"
        } catch (e: NeedsSignIn) {
            prefs.set("lastSyncError", "Sign in to Google again")
            "Sign in to Google again"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: "Sync failed"
            prefs.set("lastSyncError", msg)
            e.message?.let { "Sync failed: $it" } ?: msg
        } finally {
            busy.value = false
        }
    }

    /** Debounced one-off sync. */
    fun requestSync(context: Context) {
        if (!Prefs.get(context).syncOn) return
        // REPLACE with a 3 s delay means each call within that window restarts the timer. A burst
        // of edits yields one sync.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "sync-now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(3, TimeUnit.SECONDS)
                .build(),
        )
    }

    /** Keep the hourly periodic sync in step with the setting. */
    fun schedule(context: Context) {
        val wm = WorkManager.getInstance(context)
        if (!Prefs.get(context).syncOn) {
            // Turning sync off removes the periodic job. One-off requests are refused by the check
            // in requestSync.
            wm.cancelUniqueWork("sync-periodic")
            return
        }
        // KEEP leaves an existing schedule alone, so calling this again does not restart the
        // hourly period.
        wm.enqueueUniquePeriodicWork(
            "sync-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }
}
