/*
 * Draws the sync part of the Google screen inside a column: a switch that starts or stops syncing
 * and, while sync is on, a status line, a manual sync button and a usage note. Turning sync on
 * hands off to googleScreenRequest with the shared launcher, message, folder picker and pending
 * state. Turning it off, and manual syncs, go to SyncManager. The message state carries sync
 * outcomes back to the screen, and syncing controls the button's label and whether it can be
 * pressed.
 */
package uk.jj.shelfmark.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.sync.SyncManager

internal class GoogleScreenSyncSection(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val activity: Activity?,
    private val context: Context,
    private val consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val message: MutableState<String>,
    private val pickFolder: MutableState<Boolean>,
    private val pending: MutableState<String?>,
    private val syncing: State<Boolean>,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
            // The switch shows whatever prefs.syncOn returns at this composition, so it only
            // appears on once the stored flag is true.
            val syncOn = prefs.syncOn
            // Turning sync on goes through googleScreenRequest with "sync" and does not set the flag here.
            // Turning it off writes the flag first, so SyncManager.schedule then runs with sync
            // already off.
            SwitchRow(
                title = "Keep my reading in step",
                sub = "Position, bookmarks, highlights, notes, collections, favourites, finished/to-read and category changes. Stored in a small hidden file in your Drive.",
                checked = syncOn,
                onChange = { v ->
                    if (v) googleScreenRequest(scope, message, prefs, activity, consent, context, pickFolder, pending, "sync")
                    else { prefs.set("syncOn", false); SyncManager.schedule(context) }
                },
            )
            if (prefs.syncOn) {
                // Builds the status line from whenText(lastSync), appending a non-blank
                // lastSyncError after a dot separator, as in "Last synced: <time>  ·  <error>"; a
                // blank error leaves only the time.
                val st = "Last synced: ${whenText(prefs.lastSync)}" +
                    if (prefs.lastSyncError.isNotBlank()) "  ·  ${prefs.lastSyncError}" else ""
                Text(st, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
                // Launches the manual sync in scope so the click handler returns at once; the
                // button is disabled while syncing is true, so it cannot be pressed again during a
                // sync.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // SyncManager.sync suspends in the launched coroutine and returns a
                            // string outcome, where only the exact text "Synced" counts as
                            // success.
                            val outcome = SyncManager.sync(context)
                            // A successful sync clears the message; anything else is shown.
                            message.value = if (outcome == "Synced") "" else outcome
                        }
                    },
                    enabled = !syncing.value,
                    modifier = Modifier.padding(top = 8.dp),
                ) { Text(if (syncing.value) "Syncing…" else "Sync now") }
                // Shown only while sync is on, below the button.
                Text(
                    "Turn this on with the same Google account on each device. Syncing happens when you close a book, when the app opens, and about once an hour.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
}
