/*
 * Holds an annotation list and the reader activity so each lazy item draws the annotation at its
 * index.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import uk.jj.shelfmark.data.Annotation

/** Renders one annotation row in the contents LazyColumn. */
internal class ContentsSheetBookmarkRow(
    private val items: List<Annotation>,
    private val activity: ReaderActivity,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // An out-of-range i throws.
        AnnotationRow(activity, items[i])
    }
}
