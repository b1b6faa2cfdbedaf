package uk.jj.shelfmark.ui

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.lookup.BookFilter

/** An in-memory database where AppDb.get finds it, and the library's list settings as given. */
internal fun listsLibrary(vararg books: Book, grid: Boolean = false, sort: String = "recent"): AppDb {
    val ctx = ApplicationProvider.getApplicationContext<Application>()
    WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    // Queries run on the main looper: the Compose test harness lays a screen out on whatever thread
    // hands its effects a result, and a Room thread doing so races the test's own layout.
    val db = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).setQueryExecutor(ctx.mainExecutor)
        .setTransactionExecutor(Dispatchers.IO.asExecutor()).allowMainThreadQueries().build()
    AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, db)
    runBlocking { books.forEach { db.books().insert(it) } }
    Prefs.get(ctx).apply { this["gridView"] = grid; this["sort"] = sort; this["showPdfs"] = true }
    LibraryChips.filter = BookFilter.NONE
    return db
}

private val listsShown = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

internal fun listsClose() {
    // A screen left up keeps a later test's Compose from idling.
    listsShown.onEach { it.pause().stop().destroy() }.clear()
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    val field = AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDb?)?.close()
    field.set(null, null)
}

/** A sorted book on the phone, so nothing waits for a lookup. */
internal fun listsBook(title: String, author: String = "", catPath: String = "Fiction", series: String = "",
                       index: Double? = null) =
    Book(md5 = title, title = title, author = author, catPath = catPath, series = series, seriesIndex = index,
        format = "epub", path = "/books/$title.epub", lookupState = Book.LOOKUP_REFINED)

/**
 * Shows [start]; each route it goes to puts up the screen the graph has there, so a test walks
 * from a list to the books it opens. Returns the routes taken.
 */
internal fun ComposeTestRule.listsWalk(start: @Composable (go: (String) -> Unit) -> Unit): List<String> {
    val routes = mutableStateListOf<String>()
    val go: (String) -> Unit = { routes += it }
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also { listsShown += it }.get().setContent {
        val at = routes.lastOrNull()?.let(Uri::parse)
        key(routes.size) {
            when {
                at == null -> start(go)
                at.path == "cats" -> CategoriesScreen(at.getQueryParameter("prefix") ?: "", go) {}
                else -> BookListScreen(at.pathSegments[1], at.getQueryParameter("arg") ?: "",
                    at.getQueryParameter("title") ?: "", go, false) {}
            }
        }
    }
    return routes
}

internal fun ComposeTestRule.listsShows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.listsWaitFor(vararg texts: String) = waitUntil(5_000) { texts.all { listsShows(it) } }

/** The [titles] as they stand from the top of the screen down. */
internal fun ComposeTestRule.listsOrder(vararg titles: String) =
    titles.sortedBy { onAllNodesWithText(it).onFirst().fetchSemanticsNode().boundsInRoot.top }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = listsClose()

    @Test fun librarySearchesSortsAndSwitchesLayout() {
        listsLibrary(listsBook("Emma", "Jane Austen").copy(addedAt = 3), listsBook("Dune", "Frank Herbert").copy(addedAt = 1),
            listsBook("Dune Messiah", "Frank Herbert").copy(addedAt = 2), grid = true)
        compose.listsWalk { BookListScreen("all", "", "Library", it, true, null) }
        compose.listsWaitFor("Emma", "Dune Messiah")
        // Every book is on the phone, so neither place chip is offered.
        assertEquals(false, compose.listsShows("On phone") || compose.listsShows("In Drive"))

        compose.onNode(hasSetTextAction()).performTextReplacement("dune")
        compose.waitUntil(5_000) { !compose.listsShows("Emma") }
        compose.onNodeWithContentDescription("Show as a list").performClick()
        compose.onNodeWithContentDescription("Sort").performClick()
        compose.onNodeWithText("Recently added").performClick()
        compose.waitUntil(5_000) { compose.listsOrder("Dune", "Dune Messiah") == listOf("Dune Messiah", "Dune") }
        compose.onNodeWithContentDescription("Sort").performClick()
        compose.onNodeWithText("Title").performClick()
        compose.waitUntil(5_000) { compose.listsOrder("Dune", "Dune Messiah") == listOf("Dune", "Dune Messiah") }
        val prefs = Prefs.get(ApplicationProvider.getApplicationContext())
        assertEquals("title" to false, prefs.sort to prefs.gridView)
    }

    @Test fun chipsShowWhatTheShelfHoldsAndFilterIt() {
        listsLibrary(listsBook("Emma", catPath = "Fiction / Romance").copy(favorite = true),
            listsBook("Dracula", catPath = "Fiction / Horror"),
            listsBook("Decline and Fall", catPath = "History").copy(path = null, driveId = "d1"))
        compose.listsWalk { BookListScreen("all", "", "Library", it, true, null) }
        compose.listsWaitFor("Emma", "Dracula", "Decline and Fall", "In Drive")
        // Group chips carry their counts; with nothing read or finished only "Unread" of the
        // status chips is offered, and "To read" not at all.
        compose.onNode(hasText("Fiction") and hasText("2")).assertExists()
        compose.onNode(hasText("Non-Fiction") and hasText("1")).assertExists()
        assertEquals(listOf(true, true, false, false, false), listOf("On phone", "Unread", "Reading", "Finished", "To read").map { compose.listsShows(it) })

        compose.onNodeWithText("Favourites").performClick()
        compose.waitUntil(5_000) { !compose.listsShows("Dracula") }
        assertEquals(listOf(true, false), listOf("Emma", "Decline and Fall").map { compose.listsShows(it) })
        compose.onNodeWithText("Favourites").performClick()
        compose.onNodeWithText("In Drive").performClick()
        compose.waitUntil(5_000) { !compose.listsShows("Emma") }
        assertEquals(listOf(true, false), listOf("Decline and Fall", "Dracula").map { compose.listsShows(it) })
        // The library tab keeps its filter for the next visit.
        assertEquals("cloud", LibraryChips.filter.place)
    }
}
