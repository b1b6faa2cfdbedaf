/*
 * When invoked, launches a coroutine in scope that looks up books by the annotation's md5 on the
 * IO dispatcher and opens the reader at the annotation's cfi in the first one found. A toast is
 * shown when no such book is found.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.reader.ReaderActivity

class OpenAnnotationAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val annotation: Annotation,
    private val db: AppDb,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // First copy of the book whose file is still present on the device
            val book = withContext(Dispatchers.IO) {
                db.books().byMd5(annotation.md5).firstOrNull { it.path != null && File(it.path!!).exists() }
            }
            if (book != null) {
                // This runs after withContext returns, back in scope's context rather than on IO.
                ReaderActivity.open(context, book, annotation.cfi)
            } else {
                Actions.toast(context, "This book is not on the phone at the moment")
            }
        }
    }
}
