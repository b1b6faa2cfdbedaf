/*
 * Tests the main activity's shell: the bottom bar's four tabs and the Home screen's
 * continue-reading card. The rule at order 0 adds an external volume and a test WorkManager before
 * the order 1 rule launches MainActivity. Before each test the database is emptied. tab and shown
 * tell bottom-bar labels apart from screen text with the same words by checking for the Tab role
 * in semantics.
 */
package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book

/**
 * The qualifiers fix the screen at 360 by 640 dp with xhdpi density.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = Application::class)
class ShellTest {
    /**
     * Before the activity starts: Android's all-files check reads the first external volume, which
     * Robolectric has none of by default, and the activity's resume asks WorkManager for lookups.
     */
    @get:Rule(order = 0) val before = object : ExternalResource() {
        override fun before() {
            ShadowEnvironment.addExternalDir("sdcard")
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val role = SemanticsProperties.Role
    /**
     * Matches the label only on a node with the Tab role, so a screen title with the same word is
     * not picked.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(role, Role.Tab))
    /** A screen's own text, not the bottom bar's label of the same name. */
    private fun shown(text: String) =
        rule.onNode(hasText(text) and SemanticsMatcher("not a tab") { role !in it.config || it.config[role] != Role.Tab })

    /**
     * Runs on IO because Room's clearAllTables refuses to run on the main thread.
     */
    @Before fun emptyLibrary() = runBlocking(Dispatchers.IO) {
        AppDb.get(ApplicationProvider.getApplicationContext<Application>()).clearAllTables()
    }

    @Test fun fourTabsEachShowTheirScreenAndHelpOpensFromMore() {
        // Home is selected at launch and shows the app's name as its own text.
        tab("Home").assertIsSelected()
        shown("Shelfmark").assertExists()
        tab("Library").performClick()
        tab("Library").assertIsSelected()
        shown("Library").assertExists()
        tab("Categories").performClick()
        tab("Categories").assertIsSelected()
        shown("Categories").assertExists()
        tab("More").performClick()
        tab("More").assertIsSelected()
        // Help sits on the More screen and may need scrolling into view. The Help page is
        // recognised by its Google Drive entry.
        rule.onNodeWithText("Help").performScrollTo().performClick()
        rule.onNodeWithText("Google Drive").assertExists()
        tab("Home").performClick()
        shown("Shelfmark").assertExists()
    }

    @Test fun homeShowsTheBookLastOpenedAsContinueReading() {
        // The library starts empty because of the @Before clearing.
        rule.onNodeWithText("No books yet").assertExists()
        runBlocking {
            // What the reader stamps when it opens a book and saves the position.
            AppDb.get(rule.activity).books().insert(Book(md5 = "m", title = "Emma", author = "Jane Austen",
                format = "epub", path = "/x/emma.epub", lastOpenedAt = 100, progress = 0.4f))
        }
        // The row is inserted while Home is already showing, so the test waits up to five seconds
        // for the card to appear.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Continue reading")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Emma").onFirst().assertExists()
        // Progress 0.4 is shown as 40% read.
        rule.onNodeWithText("40% read").assertExists()
    }
}
