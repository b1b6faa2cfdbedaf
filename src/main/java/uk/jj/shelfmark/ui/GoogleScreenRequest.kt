package uk.jj.shelfmark.ui

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.sync.SyncManager

/** "never" for 0, else how long ago, e.g. "5 minutes ago". */
internal fun whenText(ms: Long): String =
    if (ms <= 0L) "never"
    else DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

/**
 * Turning sync ([kind] "sync") or the Drive library on: with consent already given it is turned on
 * at once; otherwise Google's consent screen is launched and its answer turns it on.
 */
internal fun googleScreenRequest(
    scope: CoroutineScope, message: MutableState<String>, prefs: Prefs, activity: Activity?,
    consent: ManagedActivityResultLauncher<*, *>, context: Context, pickFolder: MutableState<Boolean>,
    pending: MutableState<String?>, kind: String,
) {
    if (activity == null) return
    val scopes = listOf(if (kind == "sync") GoogleAuth.SCOPE_APPDATA else GoogleAuth.SCOPE_READONLY)
    scope.launch {
        val ask = try {
            GoogleAuth.consentIntent(activity, scopes)
        } catch (e: Exception) {
            message.value = "Could not reach Google: ${e.message}"
            return@launch
        }
        message.value = ""
        if (ask == null) googleScreenTurnOn(prefs, context, pickFolder, kind)
        else {
            pending.value = kind
            @Suppress("UNCHECKED_CAST")
            (consent as ActivityResultLauncher<IntentSenderRequest>).launch(IntentSenderRequest.Builder(ask).build())
        }
    }
}

internal fun googleScreenTurnOn(prefs: Prefs, context: Context, pickFolder: MutableState<Boolean>, kind: String) {
    if (kind == "sync") {
        prefs.set("syncOn", true)
        SyncManager.schedule(context)
        SyncManager.requestSync(context)
    } else {
        prefs.set("driveOn", true)
        pickFolder.value = true
    }
}

/** Adds the chosen folder, closes the picker and reads the folders again. */
internal fun googleScreenChoose(
    prefs: Prefs, context: Context, pickFolder: MutableState<Boolean>, id: String, name: String,
) {
    prefs.driveFolders = prefs.driveFolders + (id to name)
    pickFolder.value = false
    DriveLibrary.start(context, true)
}
