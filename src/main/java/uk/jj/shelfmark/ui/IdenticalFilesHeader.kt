/*
 * Draws the identical-files section heading with the group count in brackets, so three groups give
 * "Identical files (3)".
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.data.Book

internal class IdenticalFilesHeader(private val exactGroups: List<List<Book>>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        SectionTitle("Identical files (" + this.exactGroups.size + ")")
    }
}
