/*
 * Renders the finished-books section of a Dashboard as a split bar with a legend by kind, followed
 * by lists of top genres and of authors. Content is an extension on LazyItemScope, so it is called
 * from inside a lazy list item. Each part is drawn only when its data is non-empty.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Stats

/**
 * What the reader finished, split by kind, with the top genres and authors below.
 */
internal class FinishedItem(private val dashboard: Dashboard) {

    @Composable
    fun LazyItemScope.Content() {
        // The subtitle carries the count only when finished is non-zero, so an empty period gets
        // the plain wording.
        Section(
            "What you finished",
            if (dashboard.finished == 0) "By kind, genre and author"
            else "${Stats.count(dashboard.finished, "book")} by kind, genre and author",
        ) {
            val colours = listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.tertiary,
                MaterialTheme.colorScheme.secondary,
            )
            // When finished is above zero but every group count is zero, neither the split nor the
            // quiet message is drawn.
            if (dashboard.groups.sumOf { it.count } > 0) {
                Split(dashboard.groups.map { it.count }, colours)
                // Colours are matched to groups by index, so the i-th group gets the i-th colour,
                // as in Split. This means groups can hold at most three entries.
                dashboard.groups.forEachIndexed { i, group ->
                    if (group.count > 0) {
                        // Zero-count groups are left out of the legend but still passed to Split,
                        // which keeps the indices aligned. "%,d" adds grouping separators for the
                        // default locale, so 1234 becomes "1,234" in English.
                        Legend(colours[i], group.name, String.format("%,d", group.count))
                    }
                }
            } else if (dashboard.finished == 0) {
                Quiet("No book finished in this period yet.")
            }

            if (dashboard.genres.isNotEmpty()) {
                Label("Top genres and subjects")
                for (genre in dashboard.genres) Line(genre.name, Stats.count(genre.count, "book"))
            }

            if (dashboard.authors.isNotEmpty()) {
                Label("Authors you read most")
                for (author in dashboard.authors) {
                    // Reading time where it is known, otherwise the number of books.
                    Line(
                        author.name,
                        if (author.seconds > 0) Stats.duration(author.seconds)
                        else Stats.count(author.count, "book"),
                    )
                }
            }
        }
    }
}
