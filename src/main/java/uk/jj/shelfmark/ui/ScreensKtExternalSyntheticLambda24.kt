/*
 * Sends one argument to one of three handlers that all take the captured coroutine scope and
 * context; classId decides whether the argument is cast to a List or a Uri.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.internal.ContextScope

/** Single-argument callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda24(
    val scope: ContextScope,
    val context: Context,
    val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            0 -> {
                val list = arg as List<*>
                onResultList(scope, context, list)
            }
            // Id 1 and every id other than 0 or 1 both expect a Uri, but they reach different
            // handlers.
            1 -> {
                val uri = arg as Uri
                onGoogleUriPicked(scope, context, uri)
            }
            else -> {
                val uri = arg as Uri
                onSettingsUriPicked(scope, context, uri)
            }
        }
    }
}
