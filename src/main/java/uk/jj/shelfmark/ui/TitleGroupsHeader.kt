/*
 * Draws the section heading for one book found in several files or formats, ending with the group
 * count, such as "(2)" for two.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.data.Book

internal class TitleGroupsHeader(private val titleGroups: List<List<Book>>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        SectionTitle(
            "Same book in different files or formats (" + this.titleGroups.size + ")"
        )
    }
}
