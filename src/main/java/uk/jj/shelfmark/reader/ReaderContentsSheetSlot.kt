/*
 * Wraps ContentsSheet(activity); the ColumnScope receiver limits calls to column content.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.ReaderContentsSheetSlot(activity: ReaderActivity) {
    ContentsSheet(activity)
}
