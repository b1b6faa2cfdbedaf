/*
 * Tests the book details sheet and holds the screen helpers that other test files use. memoryDb
 * sets AppDb's static instance field by reflection, so AppDb.get inside screens returns the test
 * database. show puts content in a Robolectric activity and records its controller. forgetDb must
 * run after each test; it destroys those activities, drains the main looper, then closes and
 * clears the database. until polls a suspend check for up to five seconds, so a test can wait on
 * the database as well as the screen.
 */
package uk.jj.shelfmark.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import stubs.StubServers
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.drive.allowGoogle
import uk.jj.shelfmark.drive.useStubDrive
import uk.jj.shelfmark.reader.ReaderActivity

/** Puts an in-memory database where AppDb.get finds it; [forgetDb] closes it after the test. */
internal fun memoryDb(): AppDb {
    // Each call builds a fresh, empty database.
    val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), AppDb::class.java).build()
    AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, db)
    return db
}

/**
 * Controllers of the activities that show started, kept so forgetDb can tear them down.
 */
private val shown = mutableListOf<ActivityController<ComponentActivity>>()

/** Closes the screens shown and the database. */
internal fun forgetDb() {
    shown.onEach { it.pause().stop().destroy() }.clear()
    // Runs what the screens left queued, so no later test finds the UI dispatcher waiting on it.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    val field = AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDb?)?.close()
    // With the field cleared, the next test's memoryDb installs its own database.
    field.set(null, null)
}

/**
 * Returns the activity so a test can check which intents it started.
 */
internal fun ComposeTestRule.show(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get().apply { setContent(content = content) }

/** Waits for the database-driven screen (or the database itself) to reach [done]. */
internal fun ComposeTestRule.until(done: suspend () -> Boolean) = waitUntil(5_000) { runBlocking { done() } }

internal fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailsSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    // JUnit builds a new instance for each test, so every test gets its own database here.
    private val db = memoryDb()

    @After fun close() = forgetDb()

    @Test fun sheetSetsCategoryAddsToNewCollectionMarksFinishedAndEditsTitle() {
        val id = runBlocking { db.books().insert(Book(md5 = "d1", title = "Emma", author = "Jane Austen", format = "epub", path = "/b/d1.epub")) }
        suspend fun book() = db.books().byId(id)!!
        val open = mutableStateOf(true)
        compose.show { if (open.value) BookDetailsSheet(id, { open.value = false }, {}, {}) }
        // A new book has no category, so the sheet shows "Not sorted yet".
        compose.until { compose.shows("Not sorted yet") }

        compose.onNodeWithText("Not sorted yet").performClick()
        // The "Art  ›" entry leads into Art; tapping plain "Art" then sets catPath to "Art".
        compose.onNodeWithText("Art  ›").performClick()
        compose.onNodeWithText("Art").performClick()
        compose.until { book().catPath == "Art" }

        compose.onNodeWithText("Finished").performClick()
        // Marking the book finished stores a finishedAt above zero.
        compose.until { book().finishedAt > 0 }

        compose.onNodeWithText("Collections").performClick()
        compose.onNode(hasSetTextAction() and hasText("New collection")).performTextReplacement("Classics")
        compose.onNodeWithText("Add").performClick()
        // Membership is keyed by the book's md5 d1, not by its row id.
        compose.until { db.collections().idsForBook("d1").size == 1 }
        // Exactly one collection exists, so Add created only one.
        assertEquals("Classics", runBlocking { db.collections().allIncludingDeleted() }.single().name)
        compose.until { compose.shows("Classics") }
        compose.onNodeWithText("Done").performClick()

        compose.onNodeWithText("Edit details").performClick()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Emma (1815)")
        compose.onNodeWithText("Save").performClick()
        compose.until { book().title == "Emma (1815)" }
        // Saving the new title leaves the author unchanged.
        assertEquals("Jane Austen", runBlocking { book() }.author)
        // The sheet is closed and the UI is idled before forgetDb runs.
        open.value = false
        compose.waitForIdle()
    }

    @Test fun downloadOfADriveOnlyBookGoesOnAfterTheSheetClosesAndOpensTheReader() {
        useStubDrive()
        Prefs.get(ApplicationProvider.getApplicationContext()).set("driveOn", true)
        allowGoogle(GoogleAuth.SCOPE_READONLY)
        val text = "Emma Woodhouse, handsome, clever, and rich".toByteArray()
        val fileId = StubServers.drive().addFile("emma.txt", "root", "text/plain", text)
        // The row has a driveId and a size but no local path.
        val id = runBlocking { db.books().insert(Book(md5 = "drive:$fileId", title = "Emma", format = "txt", driveId = fileId,
            fileName = "emma.txt", size = text.size.toLong())) }
        val open = mutableStateOf(true)
        val activity = compose.show { if (open.value) BookDetailsSheet(id, { open.value = false }, {}, {}) }
        compose.until { compose.shows("Download") }
        compose.onNodeWithText("Download").performClick()
        // The download runs in the background, so the test polls until the reader's start is
        // recorded.
        compose.until { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ReaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // By then the sheet has closed itself through its close lambda.
        assertEquals(false, open.value)
        // The row now holds a local path whose file has the Drive bytes.
        assertEquals(String(text), File(runBlocking { db.books().byId(id) }!!.path!!).readText())
    }
}
