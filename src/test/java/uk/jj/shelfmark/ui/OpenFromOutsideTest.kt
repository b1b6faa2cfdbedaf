/*
 * Checks that MainActivity, started with a VIEW intent for a file, copies it into the books
 * folder, records one book and starts the reader on it. A second VIEW intent, for a kind of file
 * it cannot read, must show a toast and start no reader. The activity is built directly with no
 * compose rule, so until idles the main looper by hand while polling. close must take the activity
 * down and idle before forgetDb runs.
 */
package uk.jj.shelfmark.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.reader.ReaderActivity
import uk.jj.shelfmark.scan.Scanner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OpenFromOutsideTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private var main: ActivityController<MainActivity>? = null

    @After fun close() {
        main?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        forgetDb()
    }

    /**
     * Polls at most 300 times, sleeping 10 ms between polls, and runs pending main-looper work
     * before each check. On timeout it fails and names the step it was waiting for.
     */
    private fun until(what: String, cond: () -> Boolean) {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test fun aFileOpenedFromAnotherAppIsImportedAndOpenedAndAnUnknownKindIsRefused() {
        // Both are set up before setup() below takes the activity through its start.
        ShadowEnvironment.addExternalDir("sdcard")
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        val db = memoryDb()
        val file = File(ctx.cacheDir, "Emma - Jane Austen.txt").apply { writeText("Emma Woodhouse, handsome, clever, and rich.") }
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup()
        val activity = main!!.get()
        until("the reader") { shadowOf(activity).peekNextStartedActivity() != null }
        val book = runBlocking { db.books().all() }.single()
        // The book's recorded path is under Scanner.booksDir with the original file name, not the
        // cache file it came from.
        assertEquals(File(Scanner.booksDir(ctx), file.name).path, book.path)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, open.component?.className)
        assertEquals(book.id, open.getLongExtra(ReaderActivity.EXTRA_BOOK_ID, 0))

        // The app already open takes the next file; a kind it cannot read opens nothing.
        main!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(ctx.cacheDir, "list.docx").apply { writeText("x") })))
        // newIntent hands the docx to the activity already running, and its refusal shows up as a
        // toast.
        until("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Shelfmark cannot open this kind of file", ShadowToast.getTextOfLatestToast())
        // generateSequence drains every started activity until none are left, and none of them may
        // be the reader.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component?.className == ReaderActivity::class.java.name })
        // The refused file adds no book.
        assertEquals(1, runBlocking { db.books().all() }.size)
    }
}
