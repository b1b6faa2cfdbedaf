/*
 * Drives PdfFastActivity through ActivityScenario on generated PDFs, then checks in the database
 * the position, progress, finish time and bookmark the viewer stores. pdfBook writes a real PDF
 * with PDFBox and inserts its row, and open launches the viewer on that row's id. The Compose rule
 * then waits either for nodes or for a saved value. Calling closeAppDb after each test makes the
 * next test's AppDb.get open a fresh database.
 */
package uk.jj.shelfmark.reader

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.drive.closeAppDb

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PdfFastActivityTest {
    /**
     * The rule is empty because ActivityScenario starts the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDb.get(ctx)

    @After fun forget() = closeAppDb()

    /** A book row for a PDF of [pages] A5 pages, each saying its number, set to open in the fast viewer. */
    private fun pdfBook(md5: String, pages: Int, cfi: String? = null): Book {
        // The file is named after md5, so each md5 used within a test must differ.
        val file = File(ctx.filesDir, "$md5.pdf")
        PDDocument().use { doc ->
            repeat(pages) { i ->
                val page = PDPage(PDRectangle.A5).also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    it.newLineAtOffset(60f, 500f); it.showText("Page ${i + 1}"); it.endText()
                }
            }
            doc.save(file)
        }
        val book = Book(md5 = md5, title = "Pages $md5", format = "pdf", path = file.path, pdfFast = true, cfi = cfi)
        // The returned copy carries the id Room assigned, which open and saved both need.
        return runBlocking { book.copy(id = db.books().insert(book)) }
    }

    private fun open(book: Book) = ActivityScenario.launch<PdfFastActivity>(
        Intent(ctx, PdfFastActivity::class.java).putExtra(ReaderActivity.EXTRA_BOOK_ID, book.id))

    private fun saved(book: Book) = runBlocking { db.books().byId(book.id)!! }

    /** Moves the main clock on, so the viewer's 600 ms settle delay can pass, and tells whether [book] was saved. */
    private fun savedOnce(book: Book): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // lastOpenedAt turns positive only once the viewer has written the row, so it serves as
        // the sign that a save happened.
        return saved(book).lastOpenedAt > 0
    }

    @Test fun opensATwoPagePdfGoesToPageTwoAndSavesProgressAndABookmark() {
        val book = pdfBook("two", 2)
        open(book).use {
            compose.waitUntilAtLeastOneExists(hasContentDescription("Page 1"), 10_000)   // drawn, not a spinner
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Go to page…").performClick()
            compose.onNode(hasText("Page number")).performTextInput("2")
            compose.onNodeWithText("Jump").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Page 2 of 2"), 5_000)
            // Page 2 is stored as "epubcfi(/6/4)", the same form the three-page book below is
            // reopened with.
            compose.waitUntil(5_000) { saved(book).cfi == "epubcfi(/6/4)" }
            val read = saved(book)
            // Progress is (page - 1) / (pages - 1), so page 2 of 2 gives 1 / 1 = 1.
            assertEquals(1f, read.progress)
            assertEquals(true, read.finishedAt > 0)   // the last page finishes the book
            compose.onNodeWithContentDescription("Bookmark").performClick()
            compose.waitUntil(5_000) { runBlocking { db.annotations().forBook("two") }.isNotEmpty() }
            // single fails if the click stored more or fewer than one annotation for this md5.
            val mark = runBlocking { db.annotations().forBook("two") }.single()
            assertEquals(listOf("bookmark", "epubcfi(/6/4)", "Page 2"), listOf(mark.kind, mark.cfi, mark.text))
        }
    }

    @Test fun progressIsAFractionOfTheLastPageAndAOnePagePdfCountsAsRead() {
        val three = pdfBook("three", 3, cfi = "epubcfi(/6/4)")   // reopened on its second page
        open(three).use { compose.waitUntil(5_000) { savedOnce(three) } }
        // Page 2 of 3 gives (2 - 1) / (3 - 1) = 0.5, and a middle page leaves finishedAt at 0.
        assertEquals(listOf(0.5f, 0L), saved(three).let { listOf(it.progress, it.finishedAt) })
        val one = pdfBook("one", 1)
        open(one).use { compose.waitUntil(5_000) { savedOnce(one) } }
        // 0 / 0 would store NaN; one page is all of the book, though never "finished" by scrolling
        assertEquals(listOf(1f, 0L), saved(one).let { listOf(it.progress, it.finishedAt) })
    }
}
