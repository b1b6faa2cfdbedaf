/*
 * Tests the Actions helpers that build book-list queries and open books. queryKindsAndOrders runs
 * each query kind and sort order against an in-memory Room database of five books, one of them
 * hidden, and compares the titles returned. The open tests use the app's AppDb and check which
 * activity the started intent names. They also check that a book known only by its Drive id is
 * downloaded and given a local path before the reader starts.
 */
package uk.jj.shelfmark.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.CollectionBook
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.drive.allowGoogle
import uk.jj.shelfmark.drive.closeAppDb
import uk.jj.shelfmark.drive.useStubDrive
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.reader.PdfFastActivity
import uk.jj.shelfmark.reader.ReaderActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActionsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @After fun close() = closeAppDb()

    @Test fun queryKindsAndOrders() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).build()
        val dao = db.books()
        fun book(title: String, author: String, md5: String = title) = Book(md5 = md5, title = title, author = author, format = "epub")
        dao.insert(book("Emma", "Jane Austen").copy(catPath = "Fiction / Romance", addedAt = 1, lastOpenedAt = 5, favorite = true))
        dao.insert(book("Persuasion", "Austen, Jane").copy(format = "pdf", catPath = "Fiction", addedAt = 3, progress = 0.5f, toRead = true))
        dao.insert(book("Dune", "Frank Herbert").copy(series = "Dune", seriesIndex = 1.0, catPath = "Unsorted", addedAt = 2, finishedAt = 9))
        // Dune Messiah is hidden, so it shows up only in the "hidden" kind below.
        dao.insert(book("Dune Messiah", "Frank Herbert").copy(series = "Dune", seriesIndex = 2.0, hidden = true))
        dao.insert(book("Children of Dune", "Frank Herbert").copy(series = "Dune", seriesIndex = 3.0, catPath = "Science"))
        db.collections().upsert(CollectionBook("c1", "Emma", 1))
        // Runs a query once and takes the first list the flow emits, mapped to titles.
        suspend fun titles(kind: String, arg: String = "", order: String = "title", q: String = "", pdfs: Boolean = true,
                           filter: BookFilter = BookFilter.NONE, names: List<String>? = null) =
            dao.lite(Actions.query(kind, arg, q, order, filter, pdfs, 2, names)).first().map { it.title }

        assertEquals(listOf("Children of Dune", "Dune", "Emma", "Persuasion"), titles("all"))
        // Emma alone has been opened, at 5; the rest follow in the same order as "added".
        assertEquals(listOf("Emma", "Persuasion", "Dune", "Children of Dune"), titles("all", order = "recent"))
        // Newest first by addedAt, 3, 2, 1, then Children of Dune, which sets none.
        assertEquals(listOf("Persuasion", "Dune", "Emma", "Children of Dune"), titles("all", order = "added"))
        assertEquals(listOf("Persuasion", "Emma", "Children of Dune", "Dune"), titles("all", order = "progress"))
        // Raw author strings sort "Austen, Jane" before "Frank Herbert", and "Frank Herbert"
        // before "Jane Austen".
        assertEquals(listOf("Persuasion", "Dune", "Children of Dune", "Emma"), titles("all", order = "author"))
        // An author's list takes every spelling of the name; a series list skips hidden books.
        assertEquals(listOf("Persuasion", "Emma"), titles("author", "Jane Austen", "author", names = listOf("Jane Austen", "Austen, Jane")))
        // Without the names list, only the exact spelling matches.
        assertEquals(listOf("Emma"), titles("author", "Jane Austen"))
        assertEquals(listOf("Dune", "Children of Dune"), titles("series", "Dune", "series"))
        assertEquals(listOf("Dune"), titles("cat", "Unsorted"))
        assertEquals(listOf("Emma", "Persuasion"), titles("shelf", "Fiction"))
        // Children of Dune's "Science" falls under the Non-Fiction shelf, while Dune's "Unsorted"
        // lies on neither shelf.
        assertEquals(listOf("Children of Dune"), titles("shelf", "Non-Fiction"))
        // Membership rows name the book by md5, which here equals the title "Emma".
        assertEquals(listOf("Emma"), titles("collection", "c1"))
        assertEquals(listOf("Emma"), titles("fav"))
        assertEquals(listOf("Persuasion"), titles("toread"))
        assertEquals(listOf("Dune"), titles("finished"))
        assertEquals(listOf("Dune Messiah"), titles("hidden"))
        // Search, the PDF switch and the filter chips narrow any kind.
        assertEquals(listOf("Children of Dune", "Dune"), titles("all", q = "dune"))
        // Switching PDFs off drops Persuasion, the one pdf.
        assertEquals(listOf("Children of Dune", "Dune", "Emma"), titles("all", pdfs = false))
        assertEquals(listOf("Dune", "Persuasion"), titles("all", filter = BookFilter(recent = true)))
        db.close()
    }

    /**
     * Both rows point at a file written to filesDir. The epub goes to ReaderActivity with its row
     * id as an extra, and the pdf flagged pdfFast goes to PdfFastActivity.
     */
    @Test fun openSendsALocalBookToTheReaderAndAFastPdfToTheFastViewer() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val dao = AppDb.get(ctx).books()
        val file = File(ctx.filesDir, "emma.epub").apply { writeText("x") }
        val epub = runBlocking { dao.insert(Book(md5 = "e", title = "Emma", format = "epub", path = file.path)) }
        val pdf = runBlocking { dao.insert(Book(md5 = "p", title = "Maps", format = "pdf", path = file.path, pdfFast = true)) }
        runBlocking { Actions.open(activity, this, epub) }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component?.className)
        assertEquals(epub, started.getLongExtra(ReaderActivity.EXTRA_BOOK_ID, -1))
        runBlocking { Actions.open(activity, this, pdf) }
        assertEquals(PdfFastActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun openDownloadsADriveOnlyBookFromDriveFirst() {
        useStubDrive()
        // Drive is turned on and the read-only scope is granted before the book is opened.
        Prefs.get(ctx).set("driveOn", true)
        allowGoogle(GoogleAuth.SCOPE_READONLY)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val text = "Emma Woodhouse, handsome, clever, and rich".toByteArray()
        val fileId = StubServers.drive().addFile("emma.txt", "root", "text/plain", text)
        val dao = AppDb.get(ctx).books()
        // The row has a driveId and size but no path, and its md5 is built from the Drive file id.
        val id = runBlocking { dao.insert(Book(md5 = "drive:$fileId", title = "Emma", format = "txt", driveId = fileId,
            fileName = "emma.txt", size = text.size.toLong())) }
        runBlocking { Actions.open(activity, this, id) }
        assertEquals(ReaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // After open, the row holds a local path whose file has the bytes from Drive.
        val path = runBlocking { dao.byId(id) }!!.path!!
        assertEquals(String(text), File(path).readText())
    }
}
