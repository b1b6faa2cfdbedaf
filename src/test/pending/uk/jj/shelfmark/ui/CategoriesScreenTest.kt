package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.Book

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoriesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = listsClose()

    @Test fun aShelfListsItsBooksAndTheTopShowsWhatWaitsForALookup() {
        listsLibrary(listsBook("Emma", catPath = "Fiction / Romance"), listsBook("Dracula", catPath = "Fiction / Horror"),
            listsBook("Decline and Fall", catPath = "History"),
            Book(md5 = "new", title = "Untitled scan", format = "pdf", path = "/books/new.pdf"))
        val routes = compose.listsWalk { CategoriesScreen("", it, null) }
        compose.listsWaitFor("Fiction", "Non-Fiction", "Not sorted yet", "To look up: 1 (about a minute)")
        compose.onNode(hasText("Fiction") and hasText("2")).performClick()
        compose.listsWaitFor("All Fiction books", "Romance", "Horror")
        compose.onNodeWithText("All Fiction books").performClick()
        compose.listsWaitFor("Emma", "Dracula")
        assertEquals(listOf(Routes.cats("Fiction"), Routes.books("shelf", "Fiction", "Fiction")), routes)
        assertEquals(false, compose.listsShows("Decline and Fall"))
    }
}
