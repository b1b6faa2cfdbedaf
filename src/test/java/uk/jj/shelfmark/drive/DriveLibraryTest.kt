/*
 * Runs the Drive library against the stub Drive server. Files under the chosen folder, subfolders
 * included, are indexed as books without a local path. One book is downloaded with its exact
 * bytes, and removing the download deletes the file and clears the stored path. Each test gets the
 * stub Drive and a test WorkManager first, and the shared database is closed after.
 */
package uk.jj.shelfmark.drive

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DriveLibraryTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before fun stubs() {
        useStubDrive()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }

    @After fun close() = closeAppDb()

    @Test fun chosenFoldersAreIndexedAndABookDownloadsAndGoesAgain() = runBlocking {
        val drive = StubServers.drive()
        val books = drive.addFolder("Books", null)
        val text = "The Time Traveller (for so it will be convenient to speak of him)".toByteArray()
        drive.addFile("The Time Machine - H. G. Wells.txt", drive.addFolder("Wells", books), "text/plain", text)
        drive.addFile("Emma - Jane Austen.txt", books, "text/plain", "Emma Woodhouse".toByteArray())
        // Only the two text books under Books are indexed: the JPEG is not a book and Elsewhere
        // lies outside the chosen folder, so index returns 2.
        drive.addFile("cover.jpg", books, "image/jpeg", byteArrayOf(1))
        drive.addFile("Elsewhere - Nobody.txt", null, "text/plain", byteArrayOf(2))
        Prefs.get(ctx).apply { set("syncOn", false); set("driveOn", true); driveFolders = listOf(books to "Books") }
        allowGoogle(GoogleAuth.SCOPE_READONLY)

        assertEquals(2, DriveLibrary.index(ctx))
        val dao = AppDb.get(ctx).books()
        // Titles come from the file names without author and extension, and a null path means the
        // file is not on the phone.
        assertEquals(setOf("The Time Machine" to null, "Emma" to null), dao.all().map { it.title to it.path }.toSet())
        val local = DriveLibrary.download(ctx, dao.all().single { it.title == "The Time Machine" }.id)
        assertArrayEquals(text, File(local.path!!).readBytes())
        DriveLibrary.removeDownload(ctx, local)
        assertFalse(File(local.path!!).exists())
        assertNull(dao.byId(local.id)!!.path)
    }
}
