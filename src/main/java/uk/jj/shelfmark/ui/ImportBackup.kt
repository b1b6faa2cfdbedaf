/*
 * Reads the picked file, merges it into the current exported state, applies it, and reports the
 * outcome by toast on the main thread.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import uk.jj.shelfmark.sync.SyncManager

/** Imports a backup, merging it into the current state. */
internal suspend fun importBackup(c: Context, uri: Uri) {
    // Unreadable files become empty text, which JSONObject rejects, giving the not-a-backup
    // message.
    val text = runCatching {
        c.contentResolver.openInputStream(uri)?.use { String(it.readBytes()) } ?: ""
    }.getOrDefault("")
    val msg = try {
        val merged = SyncManager.merge(JSONObject(text), SyncManager.export(c))
        SyncManager.apply(c, merged)
        "Backup restored"
    } catch (_: Exception) {
        "That file is not a Shelfmark backup"
    }
    withContext(Dispatchers.Main) { Actions.toast(c, msg) }
}
