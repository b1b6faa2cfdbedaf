/*
 * Checks Google consent under Robolectric. Before the user agrees, token throws NeedsSignIn and a
 * consent intent is offered. Once the consent screen's positive button is pressed, the result is
 * accepted, no further consent is asked and a token comes back. An empty scope list also throws
 * NeedsSignIn.
 */
package uk.jj.shelfmark.drive

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import com.google.android.gms.auth.api.identity.ConsentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GoogleAuthTest {
    private val scopes = listOf(GoogleAuth.SCOPE_APPDATA)

    @Test fun consentIsAskedOnceThenTokensCome() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ask = GoogleAuth.consentIntent(activity, scopes)!!
        assertThrows(NeedsSignIn::class.java) { runBlocking { GoogleAuth.token(activity, scopes) } }
        // Without a result intent, nothing counts as granted.
        assertFalse(GoogleAuth.granted(activity, null))
        // The user allows access on the screen behind the PendingIntent.
        val screen = Robolectric.buildActivity(ConsentActivity::class.java, shadowOf(ask).savedIntent).setup().get()
        // Pressing the positive button stands in for the user agreeing. Idling the main looper
        // runs the queued work so the screen's result intent is set before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(GoogleAuth.granted(activity, shadowOf(screen).resultIntent))
        // Once granted, no consent intent is needed for the same scopes.
        assertNull(GoogleAuth.consentIntent(activity, scopes))
        assertTrue(GoogleAuth.token(activity, scopes).isNotBlank())
    }

    @Test fun noScopesNeedsSignIn() {
        val ctx = Robolectric.buildActivity(Activity::class.java).get()
        assertThrows(NeedsSignIn::class.java) { runBlocking { GoogleAuth.token(ctx, emptyList()) } }
    }
}
