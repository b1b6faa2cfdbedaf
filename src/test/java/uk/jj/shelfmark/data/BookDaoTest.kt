/*
 * Exercises the book DAO against an in-memory database made per test instance and closed after
 * each test. The tests cover reading books back for the screens, picking which books the look-up
 * passes take next, and the series pass. The boolean on many queries decides whether PDFs are
 * included, as the rows below show.
 */
package uk.jj.shelfmark.data

import android.app.Application
import androidx.room.Room
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookDaoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).build()
    private val dao = db.books()

    @After fun close() = db.close()

    /**
     * Every book has author Ann Lee and a path from its md5 and format, so tests vary only md5,
     * title, addedAt and format.
     */
    private fun book(md5: String, title: String, added: Long, format: String = "epub") =
        Book(md5 = md5, title = title, author = "Ann Lee", format = format, path = "/b/$md5.$format", addedAt = added)

    @Test fun booksReadBackForScreensAndWorker() = runBlocking {
        val id = dao.insert(book("a1", "Alpha", 100).copy(seriesIndex = 2.0, year = 1999, coverUrl = "http://c/a"))
        dao.insert(book("b2", "Beta", 200, "pdf"))
        // The hidden book stays out of every list and count below.
        dao.insert(book("c3", "Gamma", 300).copy(hidden = true))
        val alpha = dao.byId(id)!!
        assertEquals(book("a1", "Alpha", 100).copy(id = id, seriesIndex = 2.0, year = 1999, coverUrl = "http://c/a"), alpha)
        dao.update(alpha.copy(lastOpenedAt = 500, progress = 0.25f, favorite = true))

        assertEquals(listOf("Alpha"), dao.readingNow(true).first().map { it.title })
        // Newest addedAt first: Beta at 200 before Alpha at 100. With false, the PDF Beta drops
        // out.
        assertEquals(listOf("Beta", "Alpha"), dao.recentlyAdded(true).first().map { it.title })
        assertEquals(listOf("Alpha"), dao.recentlyAdded(false).first().map { it.title })
        assertEquals(2, dao.count(true).first())
        // With cut-off 150, only Beta, added at 200, is recent. Alpha, with progress and
        // lastOpenedAt set, is the one being read, and Beta is the one unread.
        assertEquals(ChipCounts(device = 2, unread = 1, reading = 1, fav = 1, recent = 1), dao.chipCounts(true, 150).first())
        assertEquals("Alpha", dao.lastOpened()?.title)
        // lite runs a raw query that must select BookLite.COLS. Ordered by title, Alpha comes
        // before Beta.
        val lite = dao.lite(SimpleSQLiteQuery("SELECT ${BookLite.COLS} FROM books WHERE hidden = 0 AND author = ? ORDER BY title", arrayOf("Ann Lee"))).first()
        assertEquals(listOf(alpha.copy(lastOpenedAt = 500, progress = 0.25f, favorite = true).lite(), dao.byMd5("b2").single().lite()), lite)
        // Both visible books await a look-up, newest added first.
        assertEquals(listOf("Beta", "Alpha"), dao.pendingLookups(25, true).map { it.title })
    }

    @Test fun lookupQueuesKeepOrderLimitsAndFilters() = runBlocking {
        dao.insert(book("old", "Old", 1))
        dao.insert(book("new", "New", 5))
        dao.insert(book("pdf", "Pdf", 4, "pdf"))
        dao.insert(book("hid", "Hidden", 3).copy(hidden = true))
        dao.insert(book("try", "Tried out", 2).copy(lookupTries = 3))
        dao.insert(book("weak", "Weak", 6).copy(lookupState = Book.LOOKUP_SECOND))
        dao.insert(book("mine", "Mine", 7).copy(lookupState = Book.LOOKUP_REFINED, catSource = Book.CAT_MANUAL, catPath = "Poetry"))

        // Pending first-pass books come newest first: New 5, Pdf 4, Old 1. Hidden, the book with 3
        // tries, Weak and the manually sorted Mine are left out, and a limit of 1 keeps only New.
        assertEquals(listOf("New", "Pdf", "Old"), dao.pendingLookups(25, true).map { it.title })
        assertEquals(listOf("New", "Old"), dao.pendingLookups(25, false).map { it.title })
        assertEquals(listOf("New"), dao.pendingLookups(1, false).map { it.title })
        assertEquals(listOf("Weak"), dao.pendingSecond(20, true).map { it.title })
        assertEquals(2, dao.firstPassNow(false))
        assertEquals(4, dao.pendingNow())
        assertEquals(4, dao.unsortedChecking(true).first())

        // After forgiveTries, Tried out is pending again, so with PDFs the first pass counts 4:
        // New, Pdf, Old and Tried out.
        dao.forgiveTries()
        assertEquals(4, dao.firstPassNow(true))
        // resetLookups sends Weak back to pending but leaves the manually sorted Mine refined.
        dao.resetLookups()
        assertEquals(Book.LOOKUP_REFINED, dao.byMd5("mine").single().lookupState)
        assertEquals(Book.LOOKUP_PENDING, dao.byMd5("weak").single().lookupState)
    }

    @Test fun seriesPassMarksEveryCopyButKeepsManualSeries() = runBlocking {
        val done = book("s1", "Dune", 1).copy(author = "Frank Herbert", lookupState = Book.LOOKUP_FAST)
        dao.insert(done)
        dao.insert(done.copy(md5 = "s2"))
        dao.insert(done.copy(md5 = "s3", series = "Mine", seriesSource = Book.SERIES_MANUAL))
        dao.insert(done.copy(md5 = "p1", title = "Manual", format = "pdf"))
        // Without PDFs, only s1 and s2 await the series pass, since s3 has a manual series. With
        // PDFs, p1 joins them for 3.
        assertEquals(2, dao.seriesPendingNow(false))
        assertEquals(3, dao.pendingSeries(25, true).size)

        // The series write matches on title and author, so s1 and s2 get Dune Chronicles and s3
        // keeps its manual Mine. seriesChecked then clears them from the pending count.
        dao.setSeriesOnline("Dune", "Frank Herbert", "Dune Chronicles", 1.0)
        dao.seriesChecked("Dune", "Frank Herbert")
        assertEquals(listOf("Dune Chronicles", "Dune Chronicles", "Mine"), dao.byMd5("s1").plus(dao.byMd5("s2")).plus(dao.byMd5("s3")).map { it.series })
        assertEquals(0, dao.seriesPendingNow(false))
        assertEquals(SeriesName("Dune Chronicles", 2, 2, 0), dao.seriesNames().first { it.name == "Dune Chronicles" })
        assertNull(dao.byDriveId("none"))
    }
}
