package uk.jj.shelfmark.ui

import android.content.Context

/**
 * The toast shown after a backup export finishes writing.
 */
internal class BackupSavedToast(private val context: Context) {

    fun show() {
        // Goes through the shared toast helper with a fixed message.
        Actions.toast(context, "Backup saved")
    }

}

/** The last step of an export, on the main thread. */
internal fun exportBackupDone(c: Context) = BackupSavedToast(c).show()
