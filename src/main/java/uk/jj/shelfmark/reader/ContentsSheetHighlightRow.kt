/*
 * Pairs the annotation list with the reader activity, and invoking it in a lazy item scope draws
 * items[i] through AnnotationRow.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import uk.jj.shelfmark.data.Annotation

/** Renders one annotation row in the contents LazyColumn. */
internal class ContentsSheetHighlightRow(
    private val items: List<Annotation>,
    private val activity: ReaderActivity,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        AnnotationRow(activity, items[i])
    }
}
