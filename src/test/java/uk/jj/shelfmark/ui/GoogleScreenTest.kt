/*
 * Drives the Google Drive screen against stub servers. Turning sync on launches a consent request,
 * which the google registry answers by running ConsentActivity under Robolectric and pressing its
 * positive button. Sync now then writes the sync file to the stub Drive's app data. The rule order
 * makes composeHost register the host activity and the external volume before the compose rule
 * starts. The consent screen's controller is kept in consentScreen so that close can take it down
 * before the app database and settings are let go.
 */
package uk.jj.shelfmark.ui

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.auth.api.identity.ConsentActivity
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import stubs.StubServers
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.closeAppDb
import uk.jj.shelfmark.drive.forgetPrefs
import uk.jj.shelfmark.drive.useStubDrive

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleScreenTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is set only when a consent launch happens. It stays null if the test never reaches
     * consent.
     */
    private var consentScreen: ActivityController<ConsentActivity>? = null

    /** Runs the consent screen that the Google screen launches, and the user allows access there. */
    private val google = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // The launcher's input is an IntentSenderRequest, and under Robolectric its sender is
            // a RoboIntentSender. The intent saved in its pending intent is the one that starts
            // the consent activity.
            val ask = ((input as IntentSenderRequest).intentSender as RoboIntentSender).pendingIntent
            val screen = Robolectric.buildActivity(ConsentActivity::class.java, shadowOf(ask).savedIntent).setup()
                .also { consentScreen = it }.get()
            // Pressing the positive button of the newest dialog stands for the user allowing
            // access. Idling the main looper then runs the work of that click before the
            // activity's result is read.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // The result goes back under the same request code, so the screen's launcher receives
            // it.
            dispatchResult(requestCode, ActivityResult(Activity.RESULT_OK, shadowOf(screen).resultIntent))
        }
    }

    @After fun close() {
        // Each call is null-safe because the consent screen exists only if the test got that far.
        // The idle runs the destroy callbacks before the database is closed.
        consentScreen?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
        closeAppDb()
        // Sync stays on in the settings this test used; the next test gets its own.
        forgetPrefs()
    }

    @Test fun turningSyncOnAsksForConsentThenSyncNowWritesTheDriveFile() {
        useStubDrive()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Sync starts off, so a click on the switch text turns it on and leads to the consent
        // step.
        Prefs.get(app).set("driveOn", false)
        rule.setContent {
            // The screen finds its launchers' registry through this composition local, so every
            // launch inside it goes to google instead of a real activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = google
            }) { GoogleDriveScreen {} }
        }
        rule.onNodeWithText("Keep my reading in step").performClick()
        // syncOn turning true shows that consent finished. The ten-second wait covers the work
        // done off the main thread.
        rule.waitUntil(10_000) { Prefs.get(app).syncOn }
        rule.onNodeWithText("Last synced: never").assertExists()
        rule.onNodeWithText("Sync now").performClick()
        // A lastSync above zero marks a finished sync, and an empty lastSyncError then rules out
        // one that failed.
        rule.waitUntil(10_000) { Prefs.get(app).lastSync > 0 }
        assertNotNull(StubServers.drive().appData("shelfmark-sync.json"))
        assertTrue(Prefs.get(app).lastSyncError.isEmpty())
    }
}
