package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.sync.SyncManager

/** Writes the exported state to [uri] as a JSON backup. */
internal suspend fun exportBackup(c: Context, uri: Uri) {
    val json = SyncManager.export(c).toString()
    val written = runCatching { c.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } }.getOrNull() != null
    // The completion step runs only when the file was written; a failed open or write, or no
    // stream at all, is reported instead.
    withContext(Dispatchers.Main) {
        if (written) exportBackupDone(c) else Actions.toast(c, "The backup could not be saved")
    }
}
