package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthorsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = listsClose()

    @Test fun everySpellingOfANameIsOneAuthorWhoseBooksOpenTogether() {
        listsLibrary(listsBook("Emma", "Jane Austen"), listsBook("Persuasion", "Austen, Jane"),
            listsBook("Dune", "Frank Herbert"))
        val routes = compose.listsWalk { AuthorsScreen(it) {} }
        compose.listsWaitFor("Jane Austen", "Frank Herbert")
        assertEquals(false, compose.listsShows("Austen, Jane"))
        compose.onNode(hasText("Jane Austen") and hasText("2")).performClick()
        compose.listsWaitFor("Emma", "Persuasion")
        assertEquals(listOf(Routes.books("author", "Jane Austen", "Jane Austen")), routes)
        assertEquals(false, compose.listsShows("Dune"))
    }
}
