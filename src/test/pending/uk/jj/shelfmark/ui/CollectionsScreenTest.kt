package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookCollection
import uk.jj.shelfmark.data.CollectionBook
import uk.jj.shelfmark.data.NameCount

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectionsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val db = memoryDb()
    private val dao = db.collections()

    @After fun close() = forgetDb()

    @Test fun collectionsListCreateOpenAndDelete() {
        runBlocking {
            dao.upsert(BookCollection("k1", "Poems", 1))
            dao.upsert(CollectionBook("k1", "c1", 1))
            dao.upsert(CollectionBook("k1", "c2", 1))
        }
        var went = ""
        compose.show { CollectionsScreen({ went = it }) {} }
        compose.until { compose.shows("Poems") }
        compose.onNodeWithText("2").assertExists()

        compose.onNodeWithContentDescription("New collection").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Plays")
        compose.onNodeWithText("Add").performClick()
        compose.until { compose.shows("Plays") }

        compose.onNodeWithText("Poems").performClick()
        assertEquals(Routes.books("collection", "k1", "Poems"), went)

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.until { !compose.shows("Plays") }
        assertEquals(listOf("Poems"), runBlocking { dao.watch().first() }.map { it.name })
    }

    @Test fun addingOrRemovingTwiceKeepsOneMembership() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val book = Book(md5 = "c1", title = "Ode", format = "epub")
        val mine = mutableStateOf(emptySet<String>())
        newCollectionAndAdd(ctx, "Odes", book, mine)
        val c = dao.watch().first().single()
        assertEquals(setOf(c.id), mine.value)
        setInCollectionAction(ctx, c, book, true)
        assertEquals(listOf(c.id), dao.idsForBook("c1"))
        assertEquals(listOf(NameCount(c.id, 1)), dao.counts().first())
        repeat(2) { setInCollectionAction(ctx, c, book, false) }
        assertEquals(emptyList<String>(), dao.idsForBook("c1"))
        assertEquals(emptyList<NameCount>(), dao.counts().first())
        setInCollectionAction(ctx, c, book, true)
        loadCollections(db, book, mine.apply { value = emptySet() })
        assertEquals(setOf(c.id), mine.value)
    }
}
