package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Lets a fixed set of arguments serve as the lazy list content block.
 */
internal class ScreenListBuilder(
    private val index: Int,
    private val activity: PdfFastActivity,
    private val list: List<Float>,
    private val flag: Boolean,
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(it: LazyListScope): Unit {
        // Arguments are passed in a different order from the constructor.
        screenListItems(list, index, activity, flag, it)
    }
}
