/*
 * Feeds a picked BookFilter to onFilterSelected together with the stored isSelecting flag and
 * selectedIds state, in that argument order.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import uk.jj.shelfmark.lookup.BookFilter

class ScreensKtExternalSyntheticLambda13(
    val selectedIds: MutableState<*>,
    val isSelecting: Boolean
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        val filter = arg as BookFilter
        return onFilterSelected(isSelecting, selectedIds, filter)
    }
}
