package uk.jj.shelfmark.drive

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import com.google.android.gms.auth.api.identity.ConsentActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServers
import uk.jj.shelfmark.data.AppDb

/** Points the outside hosts at the stub servers and empties the stub Drive. */
fun useStubDrive() {
    System.setProperty("shelfmark.outsideBase", StubServers.start())
    StubServers.drive().clear()
}

/** Answers "Allow" on the sign-in stand-in's consent screen for [scopes], as the user would. */
fun allowGoogle(vararg scopes: String) = runBlocking {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val ask = GoogleAuth.consentIntent(activity, scopes.toList()) ?: return@runBlocking
    Robolectric.buildActivity(ConsentActivity::class.java, shadowOf(ask).savedIntent).setup()
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Closes the app's database and forgets it, so the next test opens its own. */
fun closeAppDb() {
    val field = AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDb?)?.close()
    field.set(null, null)
}

/** Forgets the settings singleton, so the next test reads its own app's settings. */
fun forgetPrefs() = uk.jj.shelfmark.data.Prefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
