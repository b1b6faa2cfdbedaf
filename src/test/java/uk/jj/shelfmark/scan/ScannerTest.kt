/*
 * Exercises the library scan against Robolectric's external storage and an emptied AppDb, with a
 * test WorkManager set up before each test. Preload installs the starter books. Scanner.scan walks
 * storage and returns how many rows it added. describe builds a Book from file metadata, falling
 * back to the file name. addFiles copies picked documents into Scanner.booksDir. Books are matched
 * by the md5 of their content, so copies and Drive-only rows are covered too.
 */
package uk.jj.shelfmark.scan

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ScannerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each access calls AppDb.get and Environment again rather than holding the first
     * result.
     */
    private val dao get() = AppDb.get(ctx).books()
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before fun fresh() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Room does not allow clearAllTables on the main thread, so it runs on Dispatchers.IO.
        runBlocking(Dispatchers.IO) { AppDb.get(ctx).clearAllTables() }
    }

    @Test fun preloadInstallsTheStarterBooksOnce() = runBlocking {
        Preload.installIfNeeded(ctx)
        assertEquals(setOf(
            Triple("Pride and Prejudice", "Jane Austen", "Fiction / Classics"),
            Triple("The Time Machine", "H. G. Wells", "Fiction / Science Fiction / Time Travel"),
            Triple("Alice's Adventures in Wonderland", "Lewis Carroll", "Juvenile Fiction / Classics"),
        ), dao.all().map { Triple(it.title, it.author, it.catPath) }.toSet())
        // the second start copies nothing back
        val txt = File(Scanner.booksDir(ctx), "The Time Machine - H. G. Wells.txt")
        txt.delete()
        Preload.installIfNeeded(ctx)
        // Deleting a starter file and installing again does not bring it back, so a repeat install
        // does not depend on whether the files still exist.
        assertFalse(txt.exists())
    }

    @Test fun scanAddsTheBooksOnTheDevice() = runBlocking {
        val dl = File(storage, "Download/Classics").apply { mkdirs() }
        epub(File(dl, "pp.epub"), "<dc:title>Pride and Prejudice</dc:title><dc:creator>Austen, Jane</dc:creator>")
        File(dl, "Alice's Adventures in Wonderland - Lewis Carroll.pdf").writeText("%PDF-1.4")
        // 2000 repeats make a long text, unlike the short note below, which is skipped.
        File(dl, "The Time Machine - H. G. Wells.txt").writeText("The Time Traveller. ".repeat(2000))
        // not taken: a short text, the camera folder, and a folder marked .nomedia
        File(dl, "Notes - Me.txt").writeText("a short note")
        epub(File(storage, "DCIM").apply { mkdirs() }.resolve("d.epub"), "<dc:title>Photo Book</dc:title>")
        File(dl, "cache").mkdirs(); File(dl, "cache/.nomedia").createNewFile()
        epub(File(dl, "cache/c.epub"), "<dc:title>Cached</dc:title>")
        // Three of the six candidate files are added.
        assertEquals(3, Scanner.scan(ctx))
        assertEquals(setOf("Pride and Prejudice" to "Jane Austen", "The Time Machine" to "H. G. Wells",
            "Alice's Adventures in Wonderland" to "Lewis Carroll"), dao.all().map { it.title to it.author }.toSet())
        // unchanged files are not added again; a vanished one goes
        File(dl, "pp.epub").delete()
        // Rescanning adds nothing and drops the row whose file was deleted, leaving two.
        assertEquals(0, Scanner.scan(ctx))
        assertEquals(2, dao.all().size)
    }

    @Test fun describeFallsBackToTheFileName() {
        val dir = tmp.newFolder()
        // a placeholder title is dropped, and the embedded author with it
        val a = Scanner.describe(ctx, epub(File(dir, "Emma - Jane Austen.epub"),
            "<dc:title>unknown</dc:title><dc:creator>Scanner Co</dc:creator>"), "epub", "m1")
        assertEquals(Triple("Emma", "Jane Austen", false), Triple(a.title, a.author, a.metaFromFile))
        // a good title without an author keeps the title and takes the author from the name
        val b = Scanner.describe(ctx, epub(File(dir, "Persuasion - Jane Austen.epub"),
            "<dc:title>Persuasion: A Novel</dc:title>"), "epub", "m2")
        assertEquals(Triple("Persuasion: A Novel", "Jane Austen", false), Triple(b.title, b.author, b.metaFromFile))
    }

    @Test fun sameContentIsBoundOrCopiedByMd5() = runBlocking {
        val dir = File(storage, "Books").apply { mkdirs() }
        val a = epub(File(dir, "a.epub"), "<dc:title>Emma</dc:title><dc:creator>Jane Austen</dc:creator>")
        a.copyTo(File(dir, "b.epub"))
        val md5 = Scanner.md5(a)
        // a Drive-only row of the same content takes one file; the other copy is a new row with its reading state
        dao.insert(Book(md5 = md5, title = "Emma (Drive)", format = "epub", driveId = "d1", progress = 0.5f, catPath = "Fiction / Classics"))
        // The two files share one md5. One is bound to the Drive row, which keeps its title; the
        // other becomes the single new row.
        assertEquals(1, Scanner.scan(ctx))
        val rows = dao.byMd5(md5)
        assertEquals(setOf("Emma (Drive)", "Emma"), rows.map { it.title }.toSet())
        // The new row takes progress 0.5 from the row of the same content.
        assertEquals(listOf(0.5f, 0.5f), rows.map { it.progress })
        assertEquals(setOf(File(dir, "a.epub").absolutePath, File(dir, "b.epub").absolutePath), rows.map { it.path }.toSet())
    }

    @Test fun addFilesCopiesIntoTheLibraryOnce() = runBlocking {
        val picked = Uri.fromFile(epub(tmp.newFile("Emma - Jane Austen.epub"), "<dc:title>Emma</dc:title>"))
        // The .docx is not a book format and is left out of the result.
        val added = Scanner.addFiles(ctx, listOf(picked, Uri.fromFile(tmp.newFile("list.docx"))))
        assertEquals(listOf(Triple("Emma", "Jane Austen", File(Scanner.booksDir(ctx), "Emma - Jane Austen.epub").absolutePath)),
            added.map { Triple(it.title, it.author, it.path) })
        assertEquals(added, dao.all())
        // the same document again gives the same book, with no second copy
        assertEquals(added.map { it.id }, Scanner.addFiles(ctx, listOf(picked)).map { it.id })
        assertEquals(listOf("Emma - Jane Austen.epub"), Scanner.booksDir(ctx).list()!!.toList())
    }
}
