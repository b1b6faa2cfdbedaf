/*
 * Emits the filter chips for a BookFilter: an "All" chip, one chip per subject group, then a
 * divider and the genre chips. Each tap builds a new filter and hands it to set, and the filter
 * passed in decides which chips are marked.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.lookup.Filters
import uk.jj.shelfmark.lookup.GenreChip

/** Chip row content: "All", the subject groups, then the genres. */
internal class GroupChipRowContent(
    private val filter: BookFilter,
    private val set: (BookFilter) -> Unit,
    private val groups: Map<String, Int>,
    private val genres: List<GenreChip>,
) {
    @Composable
    operator fun invoke() {
        // "All" is marked only while the filter has nothing set, and a tap resets to
        // BookFilter.NONE.
        Chip(!filter.any, "All") { set(BookFilter.NONE) }
        // A group with a zero count is skipped unless it is the selected group, so a chosen group
        // stays visible.
        groups.forEach { (group, n) ->
            if (n > 0 || filter.group == group) {
                Chip(filter.group == group, Filters.groupLabel(group), n) {
                    set(filter.withGroup(group))
                }
            }
        }
        // The divider is drawn only when genre chips follow it.
        if (genres.isNotEmpty()) {
            VerticalDivider(Modifier.padding(horizontal = 1.dp).height(24.dp))
            genres.forEach { g -> Chip(filter.genre == g.at, g.label, g.n) { set(filter.withGenre(g.at)) } }
        }
    }
}
