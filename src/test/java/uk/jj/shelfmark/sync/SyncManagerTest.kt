/*
 * Tests syncing reading state through a stub Drive app-data file, and the merge of two sync
 * snapshots. The round-trip test needs the app-data scope before sync succeeds. It then edits the
 * uploaded shelfmark-sync.json as another device would and syncs again to pull the changes into
 * the Room database. The merge test builds two snapshots whose books, notes, collections and links
 * use short keys, and checks which side each record takes. useStubDrive runs before every test and
 * closeAppDb after it.
 */
package uk.jj.shelfmark.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.drive.allowGoogle
import uk.jj.shelfmark.drive.closeAppDb
import uk.jj.shelfmark.drive.useStubDrive

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before fun stubs() = useStubDrive()
    @After fun close() = closeAppDb()

    @Test fun positionAndNotesGoRoundThroughDriveAndMergeAnotherDevicesEdits() = runBlocking {
        val prefs = Prefs.get(ctx).apply { set("syncOn", true); set("driveOn", false) }
        val db = AppDb.get(ctx)
        val id = db.books().insert(Book(md5 = "m1", title = "Alice", format = "epub", path = "/b/a.epub", cfi = "c1", progress = 0.2f, posAt = 1000))
        db.annotations().upsert(Annotation(id = "n1", md5 = "m1", kind = "note", cfi = "c1", note = "mine", createdAt = 1000, modifiedAt = 1000))
        // With no Google scope granted, sync returns the sign-in message and keeps the same text
        // in lastSyncError.
        assertEquals("Sign in to Google again", SyncManager.sync(ctx))
        assertEquals("Sign in to Google again", prefs.lastSyncError)

        allowGoogle(GoogleAuth.SCOPE_APPDATA)
        assertEquals("Synced", SyncManager.sync(ctx))
        // Books sit under their md5 in the file, and the local cfi c1 and posAt 1000 arrive as "c"
        // and "pt".
        val file = JSONObject(StubServers.drive().appData("shelfmark-sync.json"))
        val entry = file.getJSONObject("books").getJSONObject("m1")
        assertEquals("c1" to 1000L, entry.getString("c") to entry.getLong("pt"))
        // Another device reads on and adds a note.
        entry.put("c", "c9").put("p", 0.9).put("pt", 2000)
        file.getJSONArray("ann").put(JSONObject().put("id", "n2").put("md5", "m1").put("k", "note").put("cfi", "c9")
            .put("n", "theirs").put("c", 2000).put("m", 2000))
        StubServers.drive().putAppData("shelfmark-sync.json", file.toString())

        // The file's position time 2000 beats the local 1000, so the book takes c9 and 0.9; notes
        // merge by id, so n1 and n2 both survive.
        assertEquals("Synced", SyncManager.sync(ctx))
        val book = db.books().byId(id)!!
        assertEquals(Triple("c9", 0.9f, 2000L), Triple(book.cfi, book.progress, book.posAt))
        assertEquals(setOf("mine", "theirs"), db.annotations().forBook("m1").map { it.note }.toSet())
        // A successful sync clears the earlier error to an empty string.
        assertEquals("", prefs.lastSyncError)
    }

    private fun snapshot(book: JSONObject, ann: List<JSONObject>, cols: List<JSONObject>, links: List<JSONObject>) =
        JSONObject().put("books", JSONObject().put("m", book)).put("ann", JSONArray(ann))
            .put("cols", JSONArray(cols)).put("links", JSONArray(links))

    /**
     * A record carries id, modified time "m" and deleted flag "d", the fields merge compares.
     */
    private fun rec(id: String, m: Long, d: Boolean) = JSONObject().put("id", id).put("m", m).put("d", d)
    private fun link(m: Long, d: Boolean) = JSONObject().put("c", "k1").put("md5", "m").put("m", m).put("d", d)

    @Test fun mergeKeepsTheNewestOfEachRecordTombstonesIncluded() {
        // Snapshot b's start is 0, yet the result keeps a's 50; a's finish time 300 is later than
        // b's 200, so f and ft both come from a.
        val a = snapshot(JSONObject().put("c", "a").put("pt", 100).put("s", 50).put("f", 300).put("ft", 300),
            listOf(rec("n1", 100, false), rec("n2", 500, false)), listOf(rec("k1", 100, false).put("name", "Old")), listOf(link(100, false)))
        val b = snapshot(JSONObject().put("c", "b").put("pt", 200).put("s", 0).put("f", 0).put("ft", 200),
            listOf(rec("n1", 200, true), rec("n2", 400, true)),
            listOf(rec("k1", 200, false).put("name", "New"), rec("k2", 50, false).put("name", "Other")), listOf(link(200, true)))
        // Notes: n1 is deleted at 200 over a live copy at 100, while n2 stays live at 500 over a
        // tombstone at 400; collection k1 takes b's newer name, and k2, found only in b, is kept.
        val m = SyncManager.merge(a, b)
        val book = m.getJSONObject("books").getJSONObject("m")
        // The newer position wins; the earliest start survives; the finish pair stays whole.
        assertEquals(listOf<Any>("b", 200L, 50L, 300L, 300L),
            listOf(book.getString("c"), book.getLong("pt"), book.getLong("s"), book.getLong("f"), book.getLong("ft")))
        fun JSONArray.list() = (0 until length()).map { getJSONObject(it) }
        // A newer tombstone deletes; an older one does not.
        assertEquals(listOf(true, false), m.getJSONArray("ann").list().map { it.getBoolean("d") })
        assertEquals(listOf("New", "Other"), m.getJSONArray("cols").list().map { it.getString("name") })
        assertEquals(listOf(true), m.getJSONArray("links").list().map { it.getBoolean("d") })
    }
}
