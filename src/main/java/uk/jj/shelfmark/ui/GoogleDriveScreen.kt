/*
 * Settings screen for Google: switches for reading sync and for the Drive library, a red message
 * line, and a Drive folder picker dialog. Turning either feature on goes through
 * googleScreenRequest. When consent is needed, the launcher registered here gets Google's answer
 * and reads pending to know which feature to turn on. The sections sit inside key(version), so
 * they are rebuilt whenever a setting changes. GoogleFolderDialog keeps a stack of opened folders
 * and reloads the children each time that stack changes.
 */
package uk.jj.shelfmark.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.DriveFile
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.drive.GoogleAuth
import uk.jj.shelfmark.drive.NeedsSignIn
import uk.jj.shelfmark.sync.SyncManager

/**
 * The Google screen: reading sync and the Drive library, each turned on through Google's consent,
 * with the Drive folder picker. [pending] remembers which switch is waiting for the consent answer.
 */
@Composable
fun GoogleDriveScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The code unwraps ContextWrapper base contexts until it finds an Activity. first() throws
    // NoSuchElementException if the chain holds none.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()
    }
    val prefs = remember { Prefs.get(context) }
    val version by prefs.version.collectAsState()
    val scope = rememberCoroutineScope()
    // An empty or blank message hides the error line.
    val message = remember { mutableStateOf("") }
    val pickFolder = rememberSaveable { mutableStateOf(false) }
    // These use rememberSaveable, so the picker flag and the waiting request survive recreation
    // while Google's consent screen is in front.
    val pending = rememberSaveable { mutableStateOf<String?>(null) }
    val syncing = SyncManager.busy.collectAsState()
    val drive = DriveLibrary.state.collectAsState()
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val kind = pending.value ?: return@rememberLauncherForActivityResult
        pending.value = null
        // A granted answer turns the feature on the same way as when consent was already given.
        if (GoogleAuth.granted(activity, result.data)) googleScreenTurnOn(prefs, context, pickFolder, kind)
        else message.value = "Google did not give access, so nothing was turned on."
    }
    Scaffold(topBar = { Top("Google Drive", onBack) }) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            if (message.value.isNotBlank())
                Text(message.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
            // The sections read the settings directly, so they are rebuilt whenever a setting changes.
            key(version) {
                Text("Sync", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
                GoogleScreenSyncSection(prefs, scope, activity, context, consent, message, pickFolder, pending, syncing)(this)
                HorizontalDivider(Modifier.padding(vertical = 16.dp))
                Text("Drive library", style = MaterialTheme.typography.titleSmall)
                GoogleScreenDriveSection(prefs, scope, activity, context, consent, message, pickFolder, pending, drive)
            }
        }
    }
    // googleScreenTurnOn sets this flag for the Drive library. Cancel, dismiss and choosing a
    // folder clear it.
    if (pickFolder.value) GoogleFolderDialog(prefs, context, pickFolder)
}

/** Picks a Drive folder, starting at My Drive: open folders, go back, use the open one. */
@Composable
private fun GoogleFolderDialog(prefs: Prefs, context: Context, pickFolder: MutableState<Boolean>) {
    // A stack of (id, name) pairs that starts at "root", shown as "My Drive". The last entry is
    // the open folder and supplies the dialog title.
    val stack = remember { mutableStateOf(listOf("root" to "My Drive")) }
    val error = remember { mutableStateOf("") }
    // Null means the children are still loading, and the list shows a spinner.
    val folders = remember { mutableStateOf<List<DriveFile>?>(null) }
    // The effect is keyed on the stack, so opening a folder or going back cancels any load in
    // progress and starts a new one. Resetting folders and error first brings the spinner back.
    LaunchedEffect(stack.value) {
        folders.value = null
        error.value = ""
        try {
            val loader = GoogleScreenFoldersLoader(context, stack)
            // The loader runs on Dispatchers.IO, and its result is stored once it returns.
            folders.value = withContext(Dispatchers.IO) { loader(this) }
        } catch (e: NeedsSignIn) {
            error.value = "Turn the Drive library on again to give access to your folders."
            // An empty list replaces null so the spinner stops and the error is shown.
            folders.value = emptyList()
        } catch (e: Exception) {
            // Cancellation is rethrown so that a load cancelled by a stack change is not reported
            // as a Drive error.
            if (e is CancellationException) throw e
            error.value = "Could not read your Drive: ${e.message}"
            folders.value = emptyList()
        }
    }
    AlertDialog(
        onDismissRequest = { pickFolder.value = false },
        title = { Text(stack.value.last().second) },
        text = { GoogleScreenFolderList(stack, error, folders).Content() },
        confirmButton = { GoogleScreenChooseButton(prefs, context, stack, pickFolder) },
        dismissButton = { GoogleScreenCancelButton(pickFolder).Content() },
    )
}
