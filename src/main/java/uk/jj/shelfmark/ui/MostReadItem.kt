/*
 * Renders the "Most read" section as one row per entry in dashboard.topBooks, in list order. Each
 * row shows a cover, the title, an author and page line, a meter and the reading time. With an
 * empty list, one of two messages is shown depending on whether a reading log exists. The meter
 * fractions depend on the first entry holding the longest time.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Stats

/** The books the reader spent the longest with. */
internal class MostReadItem(private val dashboard: Dashboard) {

    @Composable
    fun LazyItemScope.Content() {
        Section("Most read", "The books you spent longest with") {
            val topBooks = dashboard.topBooks
            if (topBooks.isEmpty()) {
                // hasLog separates a period with no qualifying books from the case where no time
                // log exists at all.
                Quiet(
                    if (dashboard.hasLog) "No book was read for a minute or more in this period."
                    else "Time on each book is counted from this version on.",
                )
            } else {
                // Each bar is scaled against the longest reading time, the first book in the list.
                val most = topBooks.first().seconds
                for (time in topBooks) {
                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // book may be null. The cover argument is then null, while the title and
                        // author still come from time.
                        Cover(time.title, time.author, time.book?.cover, Modifier.width(34.dp))
                        // weight(1f) gives the column the width left between the cover and the
                        // duration. Long titles are therefore cut with an ellipsis instead of
                        // pushing the duration out of the row.
                        Column(Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(
                                time.title,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Only a non-blank author and a positive page count are kept, joined
                            // by a spaced middle dot. If neither is kept, the line is empty.
                            Text(
                                listOfNotNull(
                                    time.author.ifBlank { null },
                                    if (time.pages > 0) Stats.count(time.pages, "page") else null,
                                ).joinToString("  ·  "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The fill is this book's time over the first book's time. For
                            // example, 900 s against 3600 s gives 0.25.
                            Meter(time.seconds.toFloat() / most, Modifier.padding(top = 6.dp))
                        }
                        // The exact reading time is shown beside the bar, which on its own shows
                        // only a proportion.
                        Text(
                            Stats.duration(time.seconds),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
            }
        }
    }
}
