/*
 * Runs SyncManager.sync as a WorkManager coroutine job and reports success whenever that call
 * returns without throwing.
 */
package uk.jj.shelfmark.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        SyncManager.sync(applicationContext)
        return Result.success()
    }
}
