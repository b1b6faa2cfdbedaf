/*
 * Runs LookupWorker end to end under Robolectric, against a Room database, cleared preferences and
 * a synchronous test WorkManager. The Http.OUTSIDE_BASE system property redirects the app's
 * outside requests, either to the shared stub servers or to a local catalogue that answers "{}"
 * with a chosen status. Each test inserts books, calls runLookup, and then reads the rows and
 * preferences back. The checks cover which catalogue placed a book, how refusals pause or disable
 * a catalogue, and that a category set by hand survives a lookup.
 */
package uk.jj.shelfmark.lookup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LookupWorkerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val dao = AppDb.get(ctx).books()
    private val prefs = Prefs.get(ctx)

    @Before fun setUp() = runBlocking {
        // Each test starts from empty tables and no saved keys, so lookup states and pause times
        // from an earlier test cannot leak in.
        withContext(Dispatchers.IO) { AppDb.get(ctx).clearAllTables() }
        prefs.sp.edit().clear().commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun tearDown() { System.clearProperty(Http.OUTSIDE_BASE) }

    /**
     * md5 reuses the title, so every title within a test must be unique, and path is built from
     * title and format, for example /b/Weak.epub.
     */
    private fun book(title: String, author: String, format: String = "epub", subjects: String = "") =
        Book(md5 = title, title = title, author = author, format = format, path = "/b/$title.$format", metaFromFile = true, subjects = subjects)

    /** Starts the one-time lookup as the app does, lets WorkManager run it and waits for the end. */
    private fun runLookup() {
        LookupWorker.start(ctx)
        val wm = WorkManager.getInstance(ctx)
        // single throws unless exactly one unfinished request sits under the unique name "lookup",
        // so a start that enqueued nothing, or enqueued twice, fails here.
        val id = wm.getWorkInfosForUniqueWork("lookup").get().single { !it.state.isFinished }.id
        // The test driver holds the request until its constraints are marked met, and without this
        // call the loop below would run out its deadline.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        // Polls every 100 ms for up to 90 seconds, and fails with "lookup still running" if the
        // worker never finishes.
        val deadline = System.currentTimeMillis() + 90_000
        while (!wm.getWorkInfoById(id).get()!!.state.isFinished) {
            check(System.currentTimeMillis() < deadline) { "lookup still running" }
            Thread.sleep(100)
        }
    }

    @Test fun sortsBooksThroughTheCatalogues() = runBlocking {
        System.setProperty(Http.OUTSIDE_BASE, StubServers.start())
        prefs.set("gbKey", StubServers.GOOGLE_BOOKS_KEY)
        prefs.set("hcToken", StubServers.HARDCOVER_TOKEN)
        val ids = listOf(book("Pride and Prejudice", "Jane Austen"), book("The Call of the Wild", "Jack London"),
            book("Alice's Adventures in Wonderland", "Lewis Carroll", "pdf")).map { dao.insert(it) }
        runLookup()
        val (pride, wild, alice) = ids.map { dao.byId(it)!! }
        // Open Library's subjects, refined by Google Books
        assertEquals("Fiction / Romance / Regency" to Book.CAT_GOOGLE, pride.catPath to pride.catSource)
        assertEquals("https://covers.openlibrary.org/b/id/8231000-M.jpg", pride.coverUrl)
        assertEquals(1813, pride.year)
        // Open Library left it weak ("Fiction / General"); Apple's genres placed it
        assertEquals("Fiction / Classics" to Book.CAT_APPLE, wild.catPath to wild.catSource)
        assertEquals("Alice" to 1.0, alice.series to alice.seriesIndex)
        assertEquals(Book.SERIES_ONLINE, alice.seriesSource)
        assertEquals(listOf(Book.LOOKUP_REFINED), ids.map { dao.byId(it)!!.lookupState }.distinct())
        assertEquals(0, dao.seriesPendingNow(true))
    }

    @Test fun aKeyCorrectedAfterARefusalRefinesTheBook() = runBlocking {
        System.setProperty(Http.OUTSIDE_BASE, StubServers.start())
        prefs.set("gbKey", "mistyped-key")
        val id = dao.insert(book("Pride and Prejudice", "Jane Austen"))
        // On the first run Google Books refuses the mistyped key. The second run, with the right
        // key, must ask again rather than treat the book as done.
        runLookup()
        prefs.set("gbKey", StubServers.GOOGLE_BOOKS_KEY)
        runLookup()
        val pride = dao.byId(id)!!
        assertEquals("Fiction / Romance / Regency" to Book.CAT_GOOGLE, pride.catPath to pride.catSource)
        assertTrue(pride.description.startsWith("Elizabeth Bennet meets the proud Mr Darcy"))
    }

    /** A catalogue that answers "{}" with the status [status] gives for the host asked, and the app's hosts pointed at it. */
    private fun catalogue(status: (host: String) -> Int) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            ex.sendResponseHeaders(status(ex.requestURI.path.split('/')[1]), 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
        // Port 0 lets the system pick a free port, which is read back from address once the server
        // is bound.
        System.setProperty(Http.OUTSIDE_BASE, "http://127.0.0.1:${address.port}")
    }

    @Test fun aCategorySetByHandWhileGoogleBooksIsAskedIsKept() = runBlocking {
        // id is a var captured by the handler, and it is filled in before runLookup so that the
        // handler edits the right row.
        var id = 0L
        val server = catalogue { host ->
            if (host == "www.googleapis.com")
                // This runs on the server's thread while the worker waits for the Google Books
                // answer, so the manual category is stored while that request is still open.
                runBlocking { dao.update(dao.byId(id)!!.copy(catPath = "Poetry", catSource = Book.CAT_MANUAL)) }
            200
        }
        try {
            prefs.set("gbKey", "some-key")
            id = dao.insert(book("Strong", "", subjects = "Fiction / Fantasy / Epic"))
            runLookup()
            assertEquals("Poetry" to Book.CAT_MANUAL, dao.byId(id)!!.let { it.catPath to it.catSource })
        } finally {
            server.stop(0)
        }
    }

    @Test fun refusalsPauseOrStopTheCatalogues() = runBlocking {
        // A catalogue that answers nothing, but 429 for Google Books and 401 for Hardcover; it counts requests per host.
        val hits = ConcurrentHashMap<String, Int>()
        val server = catalogue { host ->
            hits.merge(host, 1, Int::plus)
            when (host) { "www.googleapis.com" -> 429; "api.hardcover.app" -> 401; else -> 200 }
        }
        try {
            prefs.set("gbKey", "some-key")
            prefs.set("hcToken", "some-token")
            dao.insert(book("Strong", "", subjects = "Fiction / Fantasy / Epic"))
            dao.insert(book("Weak", ""))
            dao.insert(book("Sorted", "Ann Lee").copy(lookupState = Book.LOOKUP_REFINED))
            runLookup()
            // only the weak book goes on to Apple; Google's 429 pauses it for 12 hours; a refused token stops Hardcover
            assertEquals(1, hits["itunes.apple.com"])
            assertEquals(1, hits["www.googleapis.com"])
            // 12 hours is 43 200 000 ms, and the window allows up to 200 seconds between the pause
            // being set and this check.
            assertTrue(prefs.long("gbPausedUntil") - System.currentTimeMillis() in 43_000_000L..43_200_000L)
            assertEquals(1, hits["api.hardcover.app"])
            assertTrue(prefs.bool("hcTokenBad", false))

            // while paused, neither is asked again
            prefs.set("hcTokenBad", false)
            prefs.set("hcPausedUntil", System.currentTimeMillis() + 3_600_000L)
            val id = dao.insert(book("Later", "", subjects = "Fiction / Fantasy / Epic"))
            runLookup()
            // With both catalogues held back, the new book stops at the fast state and never
            // reaches refined.
            assertEquals(Book.LOOKUP_FAST, dao.byId(id)!!.lookupState)
            assertEquals(1, hits["www.googleapis.com"])
            assertEquals(1, hits["api.hardcover.app"])
        } finally {
            server.stop(0)
        }
    }
}
