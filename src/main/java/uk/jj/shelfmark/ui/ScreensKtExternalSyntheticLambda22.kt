/*
 * Sends one argument to one of three handlers along with three captured values. A lazy list scope
 * goes to bookListItems, while a picked Uri goes to either the import or the restore handler, each
 * with a coroutine scope and a context.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.internal.ContextScope

/** Single-argument callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda22(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            0 -> {
                val scope = arg as LazyListScope
                bookListItems(first as List<*>, second as Function1<*, *>, third as Function1<*, *>, scope)
            }
            // Import and restore differ in their second and third captures: import takes an
            // ArrayList and then a Context, while restore takes a Context and then a
            // MutableIntState.
            1 -> {
                val uri = arg as Uri
                onImportUriPicked(first as ContextScope, second as ArrayList<*>, third as Context, uri)
            }
            else -> {
                val uri = arg as Uri
                onRestoreUriPicked(first as ContextScope, second as Context, third as MutableIntState, uri)
            }
        }
    }
}
