/*
 * PdfPageList is a LazyListScope callback. Invoking it hands its stored width, activity, ratio
 * list and invert flag to pdfPageItems, which adds one indexed page item per ratio.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed

internal class PdfPageList(
    private val index: Int,
    private val activity: PdfFastActivity,
    private val list: List<Float>,
    private val flag: Boolean,
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(it: LazyListScope): Unit {
        // The constructor's index goes into the renderW slot, so it sets each page's pixel width.
        pdfPageItems(list, index, activity, flag, it)
    }
}

/** One [PdfPageItem] per page of [ratios], each drawn [renderW] pixels wide. */
internal fun pdfPageItems(ratios: List<Float>, renderW: Int, activity: PdfFastActivity, invert: Boolean, scope: LazyListScope) {
    scope.itemsIndexed(ratios) { i, _ -> PdfPageItem(i, renderW, ratios, invert, activity) }
}
