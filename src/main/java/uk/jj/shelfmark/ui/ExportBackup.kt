package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.sync.SyncManager

/** Writes the exported state to [uri] as a JSON backup. */
internal suspend fun exportBackup(c: Context, uri: Uri) {
    val json = SyncManager.export(c).toString()
    runCatching { c.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } }
    // Open or write failures are swallowed, so the completion step runs either way.
    withContext(Dispatchers.Main) { exportBackupDone(c) }
}
