/*
 * Casts a SaverScope and a BookFilter and returns whatever saveBookFilter produces from them.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.saveable.SaverScope
import kotlin.jvm.functions.Function2
import uk.jj.shelfmark.lookup.BookFilter

class ScreensKtExternalSyntheticLambda27 : Function2<Any?, Any?, Any?> {
    override fun invoke(scopeArg: Any?, filterArg: Any?): Any? {
        return saveBookFilter(scopeArg as SaverScope, filterArg as BookFilter)
    }
}
