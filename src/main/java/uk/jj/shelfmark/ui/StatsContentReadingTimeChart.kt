package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Period

/**
 * The reading-time bar chart; the daily goal is only passed on for week and month views.
 */
internal class StatsContentReadingTimeChart(
    private val dashboard: Dashboard,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        sectionScope: ColumnScope,
    ) {
        val bars = dashboard.bars
        val goalDashCentre =
            if (dashboard.period == Period.WEEK ||
                dashboard.period == Period.MONTH
            ) {
                // Minutes become seconds, so a 30-minute goal gives 1800.
                dashboard.goalMinutes * 60
            } else {
                // Year and all-time views pass 0 instead of a goal.
                0
            }
        BarChart(
            bars,
            goalDashCentre,
        )
    }
}
