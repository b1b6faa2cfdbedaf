/*
 * Tests the series screen through the shared lists helpers, which seed a library, walk into the
 * screen and wait for texts. The first test checks a series' read count, the order of its books by
 * series index despite the library's title sort, and the line naming missing indexes. The second
 * test changes the Hardcover token settings in Prefs while the screen is shown and waits for the
 * status line to follow.
 */
package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SeriesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = listsClose()

    @Test fun aSeriesShowsItsProgressAndOpensInSeriesOrderWithItsGaps() {
        // The title sort the library uses does not reach a series list.
        listsLibrary(listsBook("Dune", "Frank Herbert", series = "Dune Chronicles", index = 1.0).copy(finishedAt = 5),
            listsBook("Dune Messiah", "Frank Herbert", series = "Dune Chronicles", index = 2.0),
            listsBook("Children of Dune", "Frank Herbert", series = "Dune Chronicles", index = 5.0),
            listsBook("Emma", "Jane Austen"), sort = "title")
        compose.listsWalk { SeriesScreen(it) {} }
        compose.listsWaitFor("Dune Chronicles")
        compose.onNode(hasText("Dune Chronicles") and hasText("1 of 3 read")).performClick()
        // Indexes 1, 2 and 5 leave 3 and 4 missing, shown as a range joined by an en dash.
        compose.listsWaitFor("Dune", "Dune Messiah", "Children of Dune", "Missing: 3\u20134")
        // The expected list is in index order, not the title order Children of Dune, Dune, Dune
        // Messiah.
        assertEquals(listOf("Dune", "Dune Messiah", "Children of Dune"), compose.listsOrder("Children of Dune", "Dune Messiah", "Dune"))
    }

    @Test fun theStatusLineSaysWhereSeriesNamesComeFromAndHowManyWait() {
        // None of the three books has a series, and Notes has no author.
        listsLibrary(listsBook("Dune", "Frank Herbert"), listsBook("Emma", "Jane Austen"), listsBook("Notes"))
        val prefs = Prefs.get(ApplicationProvider.getApplicationContext())
        compose.listsWalk { SeriesScreen(it) {} }
        fun says(part: String) = compose.onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty()
        compose.listsWaitFor("No series here.")
        assertTrue(says("add a Hardcover token in Settings"))
        // A token marked bad must turn the status line into a refusal. Clearing the flag then lets
        // checking begin.
        prefs["hcToken"] = "token"; prefs["hcTokenBad"] = true
        compose.waitUntil(5_000) { says("did not accept the token") }
        prefs["hcTokenBad"] = false
        // A book with no author is never checked.
        compose.waitUntil(5_000) { says("Checking series names online: 2 books to go") }
    }
}
