package uk.jj.shelfmark.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.AnnotationWithBook
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.reader.ReaderActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db = memoryDb()

    @After fun close() = forgetDb()

    private fun note(id: String, md5: String, kind: String, progress: Float, text: String = "", note: String = "", chapter: String = "") =
        Annotation(id, md5, kind, "cfi-$id", text = text, note = note, chapter = chapter, progress = progress, createdAt = 1, modifiedAt = 1)

    @Test fun notesListFilterOpenDeleteAndExport() {
        val file = File(ctx.filesDir, "emma.epub").apply { writeText("x") }
        val id = runBlocking {
            db.books().insert(Book(md5 = "n1", title = "Dracula", author = "Bram Stoker", format = "epub", path = file.path))
            db.books().insert(Book(md5 = "n2", title = "Emma", author = "Jane Austen", format = "epub", path = file.path)).also {
                listOf(note("a", "n1", "bookmark", 0.3f, chapter = "Chapter 2"), note("b", "n2", "highlight", 0.5f, text = "Later line"),
                    note("c", "n2", "highlight", 0.1f, text = "Early line", note = "My thought")).forEach { db.annotations().upsert(it) }
            }
        }
        val activity = compose.show { NotesScreen {} }
        compose.until { compose.shows("Early line") }
        // One header per book; inside a book the entries run by progress.
        val rows = compose.onAllNodesWithText("line", substring = true).fetchSemanticsNodes()
        assertEquals(listOf("Early line", "Later line"), rows.map { it.config[SemanticsProperties.Text].first().text })
        assertTrue(compose.shows("Emma  ·  Jane Austen") && compose.shows("Dracula  ·  Bram Stoker"))

        compose.onNode(hasText("Notes") and hasClickAction()).performClick()
        compose.until { !compose.shows("Later line") }
        assertTrue(compose.shows("Early line") && !compose.shows("Chapter 2"))
        compose.onNodeWithText("All").performClick()

        compose.onNodeWithText("Early line").performClick()
        compose.until { shadowOf(activity).peekNextStartedActivity() != null }
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, open.component?.className)
        assertEquals("cfi-c", open.getStringExtra(ReaderActivity.EXTRA_CFI))
        assertEquals(id, open.getLongExtra(ReaderActivity.EXTRA_BOOK_ID, 0))

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.until { !compose.shows("Chapter 2") }
        assertTrue(runBlocking { db.annotations().byId("a") }!!.deleted)

        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://docs/notes.txt")
        shadowOf(ctx.contentResolver).registerOutputStream(uri, out)
        compose.onNodeWithContentDescription("Export").performClick()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.action)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.until { out.size() > 0 }
        assertFalse(out.toString().contains("Chapter 2"))
    }

    @Test fun filterMatchesKindAndSearchAndExportGroupsByBook() {
        fun ab(a: Annotation, title: String?, author: String?) = AnnotationWithBook(a, title, author)
        val all = listOf(
            ab(note("1", "m", "highlight", 0.7f, text = " Late ", chapter = "III"), "Emma", "Jane Austen"),
            ab(note("2", "x", "bookmark", 0.2f, chapter = "Intro"), null, null),
            ab(note("3", "m", "highlight", 0.25f, text = "Early", note = " Keep "), "Emma", "Jane Austen"),
            ab(note("4", "y", "note", 0.5f, note = "Ships"), "Dracula", ""),
        )
        assertEquals(listOf("1", "3"), notesShown(all, "", "highlight").map { it.a.id })
        assertEquals(listOf("3", "4"), notesShown(all, "", "note").map { it.a.id })
        assertEquals(listOf("2"), notesShown(all, "", "bookmark").map { it.a.id })
        assertEquals(listOf("1", "3"), notesShown(all, " austen", "all").map { it.a.id })
        assertEquals(listOf("4"), notesShown(all, "SHIP", "all").map { it.a.id })

        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://docs/all.txt")
        shadowOf(ctx.contentResolver).registerOutputStream(uri, out)
        CoroutineScope(Dispatchers.IO).launch { NotesExportWriter(ctx, all, uri).write() }
        compose.until { out.size() > 0 }
        assertEquals(
            "Shelfmark notes and highlights\n\n" +
                "== Emma - Jane Austen ==\n\nEarly\n   (25%)\n   Note: Keep\n\nLate\n   (III, 70%)\n\n" +
                "== Unknown book ==\n\n[Bookmark] \n   (Intro, 20%)\n\n" +
                "== Dracula ==\n\n\n   (50%)\n   Note: Ships\n\n",
            out.toString(),
        )
    }
}
