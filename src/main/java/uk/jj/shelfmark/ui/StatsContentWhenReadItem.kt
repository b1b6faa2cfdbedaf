package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.stats.Dashboard

/**
 * When the reading happens: by day of the week and time of day.
 */
internal class StatsContentWhenReadItem(
    private val dashboard: Dashboard,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Section(
            "When you read",
            "By day of the week and time of day",
        ) {
            // The section's ColumnScope is passed on, though the chart does not use it.
            StatsContentWhenReadChart(dashboard)(this)
        }
    }
}
