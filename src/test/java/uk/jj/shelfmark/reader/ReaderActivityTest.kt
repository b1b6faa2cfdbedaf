/*
 * Builds ReaderActivity with Robolectric on files written to filesDir and plays the web page's
 * part. It waits for the page to load, posts ready and relocate events through postFromPage, and
 * reads the SM.* JavaScript the activity evaluates in reply. Assertions then read the book rows,
 * the reading log, the activity's st state and, for sync, the stub Drive's app data file. Every
 * controller is kept in opened, so forget can destroy any reader still open before it closes the
 * database and drops the preferences.
 */
package uk.jj.shelfmark.reader

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReadingLog
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.drive.allowGoogle
import uk.jj.shelfmark.drive.closeAppDb
import uk.jj.shelfmark.drive.forgetPrefs
import uk.jj.shelfmark.drive.useStubDrive
import uk.jj.shelfmark.sync.SyncManager
import androidx.work.testing.WorkManagerTestInitHelper
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReaderActivityTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db = AppDb.get(ctx)

    /**
     * Every reader started by open is recorded here, so forget can tear it down even when a test
     * fails early.
     */
    private val opened = mutableListOf<ActivityController<ReaderActivity>>()

    @After fun forget() {
        // A reader left open keeps the next test class's Compose from idling.
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // Idling runs the callbacks that destroy posted before the database under them is closed.
        shadowOf(Looper.getMainLooper()).idle()
        closeAppDb()
        forgetPrefs()
    }

    private fun addBook(name: String, bytes: ByteArray, cfi: String? = null): Long {
        val file = File(ctx.filesDir, name).apply { writeBytes(bytes) }
        return runBlocking { db.books().insert(Book(md5 = "md5-$name", title = "T", format = file.extension,
            path = file.path, fileName = name, size = file.length(), cfi = cfi)) }
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Up to 300 rounds of idling plus 10 ms sleeps, about 3 seconds of wall time, for work
        // that finishes off the main thread, such as database writes.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out waiting for $what")
    }

    private fun open(id: Long): ActivityController<ReaderActivity> = Robolectric.buildActivity(ReaderActivity::class.java,
        Intent(ctx, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_BOOK_ID, id)).setup().also { opened += it }

    /** Posts an event the way the page does, through the "Android" bridge object. */
    private fun post(a: ReaderActivity, type: String, vararg kv: Pair<String, Any>) {
        postFromPage(a, type, *kv)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The ready event answers with SM.open(payload); returns the payload. */
    private fun ready(a: ReaderActivity): JSONObject {
        until("the page load") { shadowOf(web(a)).lastLoadedUrl != null }
        assertEquals("https://appassets.androidplatform.net/reader/index.html", shadowOf(web(a)).lastLoadedUrl)
        post(a, "ready")
        val js = shadowOf(web(a)).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("SM.open("))
        // The payload is the text between "SM.open(" and the final ")", and removeSuffix drops
        // only one closing parenthesis.
        return JSONObject(js.removePrefix("SM.open(").removeSuffix(")"))
    }

    @Test fun opensTurnsSavesAndFinishes() {
        val id = addBook("alice.epub", ByteArray(100))
        val first = open(id)
        val a = first.get()
        val open = ready(a)
        assertEquals("https://appassets.androidplatform.net/book/alice.epub", open.getString("url"))
        assertEquals("book", open.getString("format"))
        assertTrue(open.isNull("lastLocation"))

        // Moves the main clock on 30 seconds, so the reading time logged by the next relocate is
        // at least 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        post(a, "relocate", "cfi" to "epubcfi(/6/4!/4/2)", "fraction" to 0.4, "chapter" to "Chapter 2", "locTotal" to 300)
        until("the position") { runBlocking { db.books().byId(id) }!!.cfi != null }
        val saved = runBlocking { db.books().byId(id) }!!
        assertEquals(0.4f, saved.progress)
        assertTrue(saved.posAt > 0 && saved.startedAt > 0 && saved.finishedAt == 0L)
        assertEquals("Chapter 2", a.st.loc.chapter)
        // The day's total is read at once, while the per-book log row is written later and has to
        // be waited for.
        assertTrue(ReadingLog.secondsToday(ctx) >= 30)
        until("the reading time") { runBlocking { db.readLog().all() }.any { it.md5 == "md5-alice.epub" && it.seconds >= 30 } }

        // A fraction of 0.99 is enough to mark the book finished.
        post(a, "relocate", "cfi" to "epubcfi(/6/40!/4/2)", "fraction" to 0.99, "locTotal" to 300)
        until("the finish") { runBlocking { db.books().byId(id) }!!.finishedAt > 0 }
        assertTrue(runBlocking { db.books().byId(id) }!!.finAt > 0)
        first.pause().stop().destroy()

        // Reopening hands the saved position back to the page.
        assertEquals("epubcfi(/6/40!/4/2)", ready(open(id).get()).getString("lastLocation"))
    }

    @Test fun styleComesFromPrefs() {
        val prefs = Prefs.get(ctx)
        prefs.set("fontSize", 24); prefs.set("pageTurn", "scroll"); prefs.set("themeLight", "Sepia")
        File(ReaderClient.fontsDir(ctx), "My Font.ttf").writeText("x")
        val style = ready(open(addBook("t.txt", "hello".toByteArray())).get()).getJSONObject("style")
        assertEquals(24, style.getInt("fontSize"))
        assertEquals("scrolled", style.getString("flow"))
        assertEquals(prefs.theme("Sepia").bg, style.getString("bg"))
        // The space in My Font.ttf is percent-encoded in the font URL.
        assertEquals("https://appassets.androidplatform.net/font/My%20Font.ttf",
            style.getJSONArray("customFonts").getJSONObject(0).getString("url"))
    }

    @Test fun positionGoesThroughDriveAndAnotherDevicesIsOfferedOnOpening() {
        // Points Drive at the stub servers with an empty store and grants the app-data scope
        // before any reader opens.
        useStubDrive(); allowGoogle(GoogleAuth.SCOPE_APPDATA)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        Prefs.get(ctx).apply { set("syncOn", true); set("driveOn", false) }
        val id = addBook("sync.epub", ByteArray(100))
        val first = open(id)
        ready(first.get())
        // Waits until one sync has completed and none is still running before the position is
        // moved.
        until("the sync on opening") { Prefs.get(ctx).lastSync > 0 && !SyncManager.busy.value }
        post(first.get(), "relocate", "cfi" to "epubcfi(/6/4!/4/2)", "fraction" to 0.3, "locTotal" to 300)
        until("the position") { runBlocking { db.books().byId(id) }!!.posAt > 0 }
        first.pause().stop().destroy()
        // Syncing after the reader is destroyed uploads the position that the relocate wrote.
        assertEquals("Synced", runBlocking { SyncManager.sync(ctx) })
        val file = JSONObject(StubServers.drive().appData("shelfmark-sync.json"))
        val entry = file.getJSONObject("books").getJSONObject("md5-sync.epub")
        assertEquals("epubcfi(/6/4!/4/2)", entry.getString("c"))
        // Another device reads on; the reader opening here offers its place.
        entry.put("c", "epubcfi(/6/30!/4/2)").put("p", 0.8).put("pt", entry.getLong("pt") + 60_000)
        StubServers.drive().putAppData("shelfmark-sync.json", file.toString())
        val again = open(id).get()
        ready(again)
        // The offer arrives some time after ready, so the test waits for it instead of reading it
        // at once.
        until("the remote position") { again.st.remote != null }
        assertEquals("epubcfi(/6/30!/4/2)", again.st.remote!!.cfi)
    }

    @Test fun rarComicsAreRepackedAsZip() {
        val a = open(addBook("comic.cbr", rar("p1.jpg" to "one", "sub\\p2.jpg" to "two"))).get()
        val open = ready(a)
        // The .cbr book is served under a .cbz name, which points at the repacked copy in
        // cacheDir/cbr.
        assertEquals("https://appassets.androidplatform.net/book/comic.cbz", open.getString("url"))
        // The entry named with a backslash in the RAR is found in the zip under a forward slash.
        ZipFile(File(a.cacheDir, "cbr/comic.cbz")).use { zip ->
            assertEquals("two", zip.getInputStream(zip.getEntry("sub/p2.jpg")).reader().readText())
        }
        assertNull(a.st.error)
        // An archive junrar cannot read (RAR5 or damaged) is an error, and no page is loaded.
        val bad = open(addBook("bad.cbr", "Rar!\u001a\u0007\u0001\u0000junk".toByteArray())).get()
        // The error is set without the page ever loading, so until watches st.error rather than
        // the loaded URL.
        until("the error") { bad.st.error != null }
        assertNotNull(bad.st.error)
        assertNull(shadowOf(web(bad)).lastLoadedUrl)
    }

    /** A stored (uncompressed) RAR 4 archive. */
    private fun rar(vararg files: Pair<String, String>): ByteArray {
        // Writes the low n bytes of v, least significant byte first.
        fun ByteArrayOutputStream.le(v: Long, n: Int) = repeat(n) { write((v shr (8 * it)).toInt() and 0xff) }
        fun block(type: Int, flags: Int, rest: ByteArray): ByteArray {
            // The size field, rest.size + 7, counts the rest along with the 7 header bytes of CRC,
            // type, flags and size.
            val body = ByteArrayOutputStream().apply { write(type); le(flags.toLong(), 2); le(rest.size + 7L, 2); write(rest) }.toByteArray()
            // Only the low 16 bits of the CRC32 over type, flags, size and rest are kept, and they
            // are written first.
            val crc = CRC32().apply { update(body) }.value and 0xffff
            return ByteArrayOutputStream().apply { le(crc, 2); write(body) }.toByteArray()
        }
        val out = ByteArrayOutputStream().apply { write("Rar!\u001a\u0007\u0000".toByteArray()); write(block(0x73, 0, ByteArray(6))) }
        for ((name, text) in files) {
            val data = text.toByteArray()
            val head = ByteArrayOutputStream().apply {
                // Both 4-byte size fields take the data length, because the data is stored as is,
                // and the CRC32 of the data follows them.
                le(data.size.toLong(), 4); le(data.size.toLong(), 4); write(0)
                le(CRC32().apply { update(data) }.value, 4); le(0, 4); write(20); write(0x30)
                le(name.length.toLong(), 2); le(0x20, 4); write(name.toByteArray())
            }
            // Each file's header block is followed directly by that file's bytes.
            out.write(block(0x74, 0x8000, head.toByteArray())); out.write(data)
        }
        out.write(block(0x7b, 0x4000, ByteArray(0)))
        return out.toByteArray()
    }
}
