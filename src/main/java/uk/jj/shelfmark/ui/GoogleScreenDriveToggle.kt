package uk.jj.shelfmark.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Prefs

/**
 * Turning Drive folders on goes through googleScreenRequest with "import". Turning them off clears the flag,
 * resets the folder list to an empty "[]" and cancels import work. Books already imported are
 * kept.
 */
private class GoogleScreenDriveToggle(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val activity: Activity?,
    private val consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val context: Context,
    private val pickFolder: MutableState<Boolean>,
    private val pending: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
            if (v) googleScreenRequest(scope, message, prefs, activity, consent, context, pickFolder, pending, "import")
            else { prefs.set("driveOn", false); prefs.driveFolders = emptyList(); message.value = "Stopped using them — your books stay on the shelf." }
        }
}
