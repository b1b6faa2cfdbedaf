package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Body of the search bottom sheet.
private class SearchSheetContent(private val activity: ReaderActivity) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The ColumnScope receiver goes unused; the whole body is SearchSheet for activity.
        SearchSheet(activity)
    }
}
