/*
 * Drives ReaderActivity through its Compose controls and its page bridge under Robolectric. open()
 * stores a book row, launches the activity and waits until the WebView has loaded a URL. It then
 * feeds the ready, opened, relocate and tap events a page would post. Each test clicks tools or
 * calls the activity's methods and checks two things: the last JavaScript the activity evaluated
 * on the WebView (the SM.* calls) and the annotation rows in AppDb. The @After step tears the
 * activity down and closes the database and prefs.
 */
package uk.jj.shelfmark.reader

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.closeAppDb
import uk.jj.shelfmark.drive.forgetPrefs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp", application = Application::class)
class ReaderToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDb.get(ctx)
    /**
     * Held so forget() can destroy the activity; it stays null when a test never opened one.
     */
    private var reader: ActivityController<ReaderActivity>? = null

    @After fun forget() {
        // takeIf skips an activity that is already destroyed. The main looper is then drained so
        // queued main-thread work runs before the database is closed.
        reader?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        closeAppDb()
        forgetPrefs()
    }

    private fun post(a: ReaderActivity, type: String, vararg kv: Pair<String, Any>) {
        postFromPage(a, type, *kv)
        // waitForIdle lets Compose recompose from the new state before the test looks for nodes.
        compose.waitForIdle()
    }

    /**
     * Only the most recent evaluated script is kept, so each check must come straight after the
     * action it checks.
     */
    private fun js(a: ReaderActivity) = shadowOf(web(a)).lastEvaluatedJavascript

    /** A book open in the reader, its page ready and at a position in chapter one, bars shown. */
    private fun open(): ReaderActivity {
        val file = File(ctx.filesDir, "alice.epub").apply { writeBytes(ByteArray(10)) }
        val id = runBlocking { db.books().insert(Book(md5 = "alice", title = "Alice", format = "epub", path = file.path)) }
        val a = Robolectric.buildActivity(ReaderActivity::class.java,
            Intent(ctx, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_BOOK_ID, id)).setup().also { reader = it }.get()
        // Polls up to 500 rounds of a looper idle plus a 10 ms sleep, until the WebView reports a
        // loaded URL.
        repeat(500) { if (shadowOf(web(a)).lastLoadedUrl == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        post(a, "ready")
        post(a, "opened", "toc" to JSONArray())
        // The cfi sent here is the one a bookmark made afterwards must carry.
        post(a, "relocate", "cfi" to "epubcfi(/6/4!/4/2)", "fraction" to 0.25, "chapter" to "Chapter 1", "locTotal" to 100)
        post(a, "tap", "zone" to "middle")
        return a
    }

    private fun stored() = runBlocking { db.annotations().allIncludingDeleted() }

    @Test fun bookmarkToggleStoresAndRemoves() {
        val a = open()
        compose.onNodeWithContentDescription("Bookmark this page").performClick()
        // Storing is not immediate, so the test waits up to five seconds on the database rather
        // than asserting at once.
        compose.waitUntil(5_000) { stored().any { it.kind == "bookmark" && !it.deleted } }
        assertEquals("epubcfi(/6/4!/4/2)", stored().single().cfi)
        compose.onNodeWithContentDescription("Bookmark this page").performClick()
        // Removal is a soft delete: the same single row stays with deleted set, while the
        // activity's in-memory annotations list empties.
        compose.waitUntil(5_000) { stored().single().deleted }
        assertTrue(a.st.annotations.isEmpty())
    }

    @Test fun highlightWithNoteRecolourAndDelete() {
        val a = open()
        post(a, "selection", "text" to "down the rabbit hole", "cfi" to "epubcfi(/6/4!/4/2,/1:0,/1:20)")
        compose.onNodeWithText("Note").performClick()
        // Choosing Note first clears the selection on the page.
        assertEquals("SM.clearSelection()", js(a))
        // The note editor opens on the new highlight; its Save calls saveNote. (A dialog over the
        // reader never lets Compose idle under Robolectric, so the editor is not drawn here.)
        a.saveNote(a.st.noteEditor!!, "falling")
        compose.waitUntil(5_000) { stored().any { it.note == "falling" } }
        // The highlight made through Note is stored in yellow when no colour was picked.
        assertEquals("yellow", stored().single().color)

        // Tapping a highlight on the page makes it st.activeAnnotation, which recolor and Delete
        // then act on.
        post(a, "annotationTap", "value" to "epubcfi(/6/4!/4/2,/1:0,/1:20)")
        a.recolor(a.st.activeAnnotation!!, "green")
        // Recolouring sends the whole annotation again as JSON through SM.addAnnotation.
        assertEquals("green", JSONObject(js(a).removePrefix("SM.addAnnotation(").removeSuffix(")")).getString("color"))
        compose.onNodeWithText("Delete").performClick()
        assertEquals("SM.removeAnnotation(${JSONObject.quote("epubcfi(/6/4!/4/2,/1:0,/1:20)")})", js(a))
        // The deleted row keeps the colour it was given before deletion.
        compose.waitUntil(5_000) { stored().single().let { it.deleted && it.color == "green" } }
    }

    @Test fun searchResultsListAndJump() {
        val a = open()
        compose.onNodeWithContentDescription("Find in book").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("rabbit")
        // search is called with the typed text, and the page is asked through SM.search with the
        // query quoted as a JSON string.
        a.search("rabbit")
        assertEquals("SM.search(\"rabbit\")", js(a))
        // Results arrive as a batch followed by searchDone. Each row's text is pre, match and post
        // joined.
        post(a, "searchResults", "results" to JSONArray(listOf(JSONObject(mapOf("cfi" to "epubcfi(/6/8!/4/2)",
            "label" to "Chapter 2", "pre" to "a white ", "match" to "rabbit", "post" to " ran by")))))
        post(a, "searchDone")
        compose.onNodeWithText("1 result").assertExists()
        compose.onNodeWithText("a white rabbit ran by").performClick()
        assertEquals("SM.goTo(${JSONObject.quote("epubcfi(/6/8!/4/2)")})", js(a))
        // Picking a result also closes the search sheet.
        assertEquals(Sheet.None, a.st.sheet)
    }

    @Test fun themePickChangesTheStyleSentToThePage() {
        val a = open()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Reading tools").performClick()
        compose.onNodeWithText("Theme").performClick()
        compose.onNodeWithText("Sepia").performClick()
        val style = JSONObject(js(a).removePrefix("SM.setStyle(").removeSuffix(")"))
        // The chosen theme is stored as the light theme, and its background is what setStyle
        // sends.
        assertEquals(Prefs.get(ctx).theme("Sepia").bg, style.getString("bg"))
        assertEquals("Sepia", Prefs.get(ctx).themeLight)
    }

    @Test fun autoScrollStartsAndStopsFromTheMenu() {
        val a = open()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Auto-scroll").performClick()
        assertEquals("SM.autoStart(30)", js(a))
        // Starting auto-scroll hides the bars. A middle tap then shows the paused line with the
        // speed of 30 lines a minute.
        assertTrue(a.st.auto && !a.st.bars)
        post(a, "tap", "zone" to "middle")
        compose.onNodeWithText("Paused  ·  30 lines a minute").assertExists()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Auto-scroll").performClick()
        assertEquals("SM.autoStop()", js(a))
        assertFalse(a.st.auto)
    }

    @Test fun styleFollowsThemeAndCustomColours() {
        val a = open()
        val prefs = Prefs.get(ctx)
        fun style() = JSONObject(js(a).removePrefix("SM.setStyle(").removeSuffix(")"))
        // A dark custom pair takes the dark slot and, on a light phone, overrides the mode.
        a.setCustomColors("#102030", "#e0e0e0")
        assertEquals("#102030", style().getString("bg"))
        assertTrue(style().getBoolean("dark"))
        assertEquals("Custom" to "dark", prefs.themeDark to prefs.themeOverride)
        // Day/night from there goes back to the phone's (light) mode.
        a.toggleDayNight()
        assertEquals(prefs.theme("White").bg, style().getString("bg"))
        // The publisher flag travels in the same style object as the colours.
        a.setPublisherStyle(true)
        assertTrue(style().getBoolean("publisher"))
    }

    @Test fun pageLabelAndTimeLeft() {
        val a = open()
        val prefs = Prefs.get(ctx)
        a.st.loc = Loc(loc = 4, locTotal = 100, screen = 3, screens = 1234, timeSection = 10f)
        // screen is shown as given, with the total formatted with a thousands separator. With
        // screen pages off, loc is shown plus one, so loc 4 reads "Page 5".
        assertEquals("Page 3 of about 1,234", a.pageLabel())
        prefs.set("screenPages", false)
        assertEquals("Page 5 of 100", a.pageLabel())
        a.st.fixed = true
        a.st.loc = Loc(section = 2, sections = 10)
        // A fixed-layout book labels pages by section counted from zero, so section 2 of 10 reads
        // "Page 3 of 10".
        assertEquals("Page 3 of 10", a.pageLabel())
        a.st.loc = Loc(timeSection = 10f)
        // Only timeSection is set here, and it gives 10 minutes. A faster learned speed shortens
        // this (2000 gives 8) and a slower one lengthens it.
        assertEquals(10, a.minutesLeftInChapter())
        prefs.set("cpm", 2000f)
        assertEquals(8, a.minutesLeftInChapter())
        prefs.set("cpm", 100f)   // a tiny learned speed is floored at 300
        assertEquals(53, a.minutesLeftInChapter())
    }
}
