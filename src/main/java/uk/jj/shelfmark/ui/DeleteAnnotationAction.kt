/*
 * Marks an annotation as deleted on an IO coroutine and then asks SyncManager to sync; it is a
 * function object, so it fits wherever a () -> Unit handler is expected.
 */
package uk.jj.shelfmark.ui

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.sync.SyncManager

class DeleteAnnotationAction(
    private val scope: CoroutineScope,
    private val db: AppDb,
    private val annotation: Annotation,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The row is kept with deleted = true, not removed.
        scope.launch(Dispatchers.IO) {
            // The deleted row and its fresh timestamp are written before sync is requested, in
            // sequence.
            db.annotations().upsert(annotation.copy(modifiedAt = System.currentTimeMillis(), deleted = true))
            SyncManager.requestSync(context)
        }
    }
}
