/*
 * Draws the subjects section of the stats dashboard. It shows one row per subject, with its name,
 * a meter scaled against the longest reading time, and a label for time and finished books. Below
 * that come tiles counting highlights, notes and new authors, then a short list of the new
 * authors' names. Everything is read from the Dashboard passed in, and nothing is kept between
 * recompositions.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Period
import uk.jj.shelfmark.stats.Stats

@Composable
internal fun LazyItemScope.SubjectsSectionItem(dashboard: Dashboard) {
        Section("What you've covered", "Subjects, notes and new authors") {
            if (dashboard.subjects.isNotEmpty()) {
                // Each time is floored at 1 before taking the max, so the divisor is never zero;
                // times of 300 and 120 give meter fills of 1.0 and 0.4.
                val longest = dashboard.subjects.maxOf { maxOf(it.seconds,1) }
                dashboard.subjects.forEach { s ->
                    Row(
                        Modifier.padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                s.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                softWrap = false, style = MaterialTheme.typography.bodyMedium
                            )
                            // A subject with zero or negative seconds gets an empty meter instead
                            // of a fraction.
                            Meter(
                                if (s.seconds > 0) s.seconds.toFloat() / longest else 0f,
                                Modifier.padding(top = 5.dp)
                            )
                        }
                        // Each label part is dropped when its value is not positive, so a subject
                        // with neither time nor finished books gets an empty label.
                        val parts = listOfNotNull(
                            if (s.seconds > 0) Stats.duration(s.seconds) else null,
                            if (s.count > 0) "${Stats.count(s.count, "book")} finished" else null
                        )
                        Text(
                            parts.joinToString("  ·  "), Modifier.padding(start = 12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            } else Quiet("No non-fiction read in this period.")

            Row(
                Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // "%,d" groups digits using the default locale, so 1234 becomes 1,234 in an
                // English locale; the singular label is used only for exactly 1.
                Fact(
                    "%,d".format(dashboard.highlights),
                    if (dashboard.highlights == 1) "Highlight" else "Highlights",
                    Modifier.weight(1f)
                )
                Fact("%,d".format(dashboard.notes), if (dashboard.notes == 1) "Note" else "Notes", Modifier.weight(1f))
                // The new-authors tile is left out for the all-time period.
                if (dashboard.period != Period.ALL)
                    Fact("%,d".format(dashboard.newAuthors.size), if (dashboard.newAuthors.size == 1) "New author" else "New authors", Modifier.weight(1f))
            }
            // At most four names are listed; with seven authors, the last three become "and 3
            // more".
            if (dashboard.newAuthors.isNotEmpty()) Text(
                "New to you: " + dashboard.newAuthors.take(4)
                    .joinToString(", ") + (if (dashboard.newAuthors.size > 4) " and ${dashboard.newAuthors.size - 4} more" else ""),
                Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
}
