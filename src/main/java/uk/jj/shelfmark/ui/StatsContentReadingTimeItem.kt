/*
 * Renders the reading-time section of a lazy list. It picks a subtitle from the dashboard's
 * period, then hosts the reading-time chart inside a Section whose content lambda passes its own
 * column-scope receiver on to the chart.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Period

/**
 * The reading-time section, with a subtitle that names the chart's buckets for the period.
 */
internal class StatsContentReadingTimeItem(
    private val dashboard: Dashboard,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The when is an expression with no else branch, so it must cover every Period value; a
        // new Period value needs its own subtitle here.
        val sub: String =
            when (dashboard.period) {
                Period.WEEK ->
                    "Each day this week"

                Period.MONTH ->
                    "Each day this month"

                Period.YEAR ->
                    "Each month this year"

                Period.ALL ->
                    "Each month"
            }
        Section(
            "Reading time",
            sub,
        ) {
            StatsContentReadingTimeChart(dashboard)(this)
        }
    }
}
