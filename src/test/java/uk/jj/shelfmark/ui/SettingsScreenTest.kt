/*
 * Tests the settings screen under a compose rule, with the system file pickers replaced by picks,
 * a registry that answers every launch at once with a preset uri. The file also defines
 * composeHost, shared with other screen tests, which must run before the compose rule; rule orders
 * 0 and 1 ensure that. The tests cover the Wi-Fi switch and the token field, which write Prefs and
 * leave lookup work queued. They also cover a backup exported and imported through the same picker
 * and a font file that is added and then deleted.
 */
package uk.jj.shelfmark.ui

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import org.robolectric.Shadows.shadowOf
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.FONTS
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.reader.ReaderClient

/**
 * The compose rule's host activity, which the app's manifest does not name; and the first external
 * volume that Android's all-files check reads, which Robolectric has none of by default.
 */
internal fun composeHost() = object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ComponentActivity::class.java.name; packageName = app.packageName
        })
        ShadowEnvironment.addExternalDir("sdcard")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Stands in for the system file pickers: every launch answers with [next]. */
    private val picks = object : ActivityResultRegistry() {
        // Read at every launch, so a test sets it before the click that opens a picker.
        var next: Uri? = null
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // The result is sent back at once under the launch's own request code, with no
            // activity involved.
            dispatchResult(requestCode, next)
        }
    }

    /**
     * Routes every launcher in the settings screen to picks through the composition local.
     */
    private fun show() = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
            override val activityResultRegistry = picks
        }) { SettingsScreen {} }
    }

    /** The pickers' work ends with a toast posted to the main thread. */
    private fun toasted(text: String) = rule.waitUntil(10_000) {
        // Each poll idles the main looper first and then compares the latest toast's text exactly.
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test fun wifiOnlySwitchIsKeptAndRestartsTheLookups() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        show()
        // The switch starts on, so one click must turn it off both in Prefs and on screen.
        rule.onNodeWithText("Look up categories on Wi-Fi only").performClick()
        assertFalse(Prefs.get(app).wifiOnly)
        rule.onNode(isToggleable() and hasAnyAncestor(hasText("Look up categories on Wi-Fi only"))).assertIsOff()
        // The switch change leaves exactly one unique work entry each under lookup and
        // lookup-periodic. The two counts are paired so one assertion checks both.
        val work = WorkManager.getInstance(app)
        assertEquals(1 to 1, work.getWorkInfosForUniqueWork("lookup").get().size to
            work.getWorkInfosForUniqueWork("lookup-periodic").get().size)
    }

    @Test fun aNewHardcoverTokenIsTriedAfterARefusedOne() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val prefs = Prefs.get(app).apply { set("hcToken", "old"); set("hcTokenBad", true) }
        show()
        // The field is found by its label together with a set-text action, scrolled into view, and
        // given a token with spaces around it.
        rule.onNode(hasSetTextAction() and hasText("Hardcover API token (optional)")).performScrollTo().performTextReplacement(" new ")
        // The token is stored trimmed. Because bool is called with a default of true, a missing
        // flag would fail the check too, so the flag must be stored as false.
        assertEquals("new" to false, prefs.str("hcToken") to prefs.bool("hcTokenBad", true))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("lookup").get().size)
    }

    @Test fun exportedBackupBringsABooksPlaceBackWhenImported() {
        val books = AppDb.get(app).books()
        // Progress 0.5, posAt and the favorite flag are what the backup has to bring back.
        runBlocking { books.insert(Book(md5 = "e", title = "Emma", format = "epub", progress = 0.5f, posAt = 1000, favorite = true, favAt = 1000)) }
        show()
        // The export picker answers with a file in the cache folder, and the import below reuses
        // the same uri to read that file back.
        picks.next = Uri.fromFile(File(app.cacheDir, "shelfmark-backup.json"))
        rule.onNodeWithText("Export backup").performScrollTo().performClick()
        toasted("Backup saved")
        // As after a fresh install: the same book, found again, without its place.
        runBlocking { books.update(books.byMd5("e").single().copy(progress = 0f, posAt = 0, favorite = false, favAt = 0)) }
        rule.onNodeWithText("Import backup").performScrollTo().performClick()
        toasted("Backup restored")
        // Progress and favorite come back from the backup.
        assertEquals(0.5f to true, runBlocking { books.byMd5("e").single().let { it.progress to it.favorite } })
        // A file that cannot be written is reported, not called saved.
        picks.next = Uri.fromFile(File(app.cacheDir, "gone/shelfmark-backup.json"))
        rule.onNodeWithText("Export backup").performScrollTo().performClick()
        // The folder gone is never created, so the write fails and the toast must say so.
        toasted("The backup could not be saved")
    }

    @Test fun anAddedFontIsListedAndDeletingTheChosenOneFallsBackToLiterata() {
        // The fonts named as built in are packed with the app.
        val packed = app.assets.list("reader/fonts")!!.map { it.substringBeforeLast('.') }
        // The first seven FONTS entries plus an entry named fonts must match the asset names
        // without extensions. Sorting both lists makes order irrelevant.
        assertEquals((FONTS.take(7) + "fonts").sorted(), packed.sorted())
        // A plain file has no display name, so the font keeps the default one.
        picks.next = Uri.fromFile(File(app.cacheDir, "x.ttf").apply { writeBytes(ByteArray(64) { 1 }) })
        show()
        rule.onNodeWithText("Add a font file").performScrollTo().performClick()
        toasted("Font added. Choose it under Font while reading.")
        rule.onNodeWithText("font").assertExists()
        // Making the added font the chosen one means its deletion must also reset fontFamily.
        Prefs.get(app)["fontFamily"] = "font"
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("font").assertDoesNotExist()
        // After the delete the fonts folder is empty and the font setting is back to Literata.
        assertEquals(emptyList<String>() to "Literata", ReaderClient.fontsDir(app).list()!!.toList() to Prefs.get(app).fontFamily)
    }
}
