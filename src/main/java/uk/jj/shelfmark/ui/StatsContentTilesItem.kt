/*
 * Shows two equal-width stat tiles side by side: pages read, and days read out of the days so far.
 * Each tile's caption is chosen by a chain of checks on the dashboard's counts, so a tile still
 * says something useful when a count is zero.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Stats

/**
 * A row of two stat tiles: pages read and days read.
 */
internal class StatsContentTilesItem(
    private val dashboard: Dashboard,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Both tiles use weight(1f, true), so they split the row's width evenly after the 12 dp
        // gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val standardPages = dashboard.standardPages
            // The caption checks run in order: no pages and no log comes first, then a word
            // estimate when words is above zero, then a plain pages note, and otherwise "None
            // yet".
            Tile(
                Icons.Filled.AutoStories,
                "Pages read",
                big(
                    if (standardPages > 0) {
                        // With %,d, 12345 shows as "12,345" in an English locale; a count of zero
                        // or less shows a dash instead.
                        String.format("%,d", standardPages)
                    } else {
                        "–"
                    },
                ),
                if (standardPages == 0 && !dashboard.hasLog) {
                    "Counted from this version on"
                } else if (dashboard.words > 0) {
                    String.format("About %,d words", dashboard.words)
                } else if (standardPages > 0) {
                    "PDF and comic pages"
                } else {
                    "None yet"
                },
                false,
                Modifier.weight(1f, true),
            )
            // The big value comes in two parts, e.g. readingDays 3 and daysSoFar 7 give "3" and "
            // of 7".
            Tile(
                Icons.Filled.EventAvailable,
                "Days read",
                big(
                    dashboard.readingDays.toString(),
                    " of ${dashboard.daysSoFar}",
                ),
                if (dashboard.readingDays > 0) {
                    // This is only reached when at least one day was read, so the per-day average
                    // is shown only for days that had reading.
                    Stats.duration(dashboard.secondsPerReadingDay) + " a day on those"
                } else {
                    "None yet"
                },
                false,
                Modifier.weight(1f, true),
            )
        }
    }
}
