package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.Book

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DuplicatesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db = memoryDb()
    private val dao = db.books()

    @After fun close() = forgetDb()

    private fun copy(md5: String, title: String, name: String) = runBlocking {
        val f = File(ctx.filesDir, name).apply { writeText(md5) }
        dao.insert(Book(md5 = md5, title = title, author = "Jane Austen", format = "epub", path = f.path, size = 1))
    }

    @Test fun duplicatesShowBothKindsHideAndDeleteAFile() {
        val first = copy("e1", "Emma", "a.epub")
        val second = copy("e1", "Emma", "b.epub")
        copy("e2", "EMMA", "c.epub")
        compose.show { DuplicatesScreen {} }
        compose.until { compose.shows("Identical files (1)") }
        compose.onNodeWithText("Same book in different files or formats (1)").assertExists()

        compose.onAllNodes(isToggleable())[0].performClick()
        compose.until { dao.byId(first)!!.hidden }

        compose.onAllNodesWithContentDescription("Delete file")[1].performClick()
        compose.onNodeWithText("Delete file").performClick()
        compose.until { dao.byId(second) == null }
        assertFalse(File(ctx.filesDir, "b.epub").exists())
        compose.until { compose.shows("Identical files (0)") }
    }

    @Test fun identicalGroupsGoByMd5AndTitleGroupsByLowercaseTitle() = runBlocking {
        copy("e1", "Emma", "a.epub"); copy("e2", "EMMA", "b.epub"); copy("e1", "Emma", "c.epub")
        copy("p1", "Persuasion", "d.epub"); copy("p1", "Persuasion", "e.epub"); copy("s1", "Sanditon", "f.epub")
        val exact = dupGroups(dao.identicalDuplicates().first()) { it.md5 }
        assertEquals(listOf(listOf("a", "c"), listOf("d", "e")), exact.map { g -> g.map { File(it.path!!).nameWithoutExtension } })
        val titles = dupGroups(dao.titleDuplicates().first()) { it.title.lowercase() }
        assertEquals(listOf(listOf("a", "b", "c")), titles.map { g -> g.map { File(it.path!!).nameWithoutExtension } })
    }
}
