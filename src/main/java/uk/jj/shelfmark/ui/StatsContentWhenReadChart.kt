/*
 * Fills the when-you-read section. If the weekday totals sum to zero, it shows a quiet note;
 * otherwise it draws the weekday breakdown and then the day-part breakdown.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.stats.Dashboard

/**
 * Weekday and time-of-day breakdowns, or a quiet note when nothing was read.
 */
internal class StatsContentWhenReadChart(
    private val dashboard: Dashboard,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        sectionScope: ColumnScope,
    ) {
        // Only the weekday sum decides emptiness, and dayParts is not checked. The note depends on
        // hasLog: with a log it says the period was empty, and without one it explains that
        // logging starts now.
        if (dashboard.weekdays.sum() == 0) {
            Quiet(
                if (dashboard.hasLog) {
                    "Nothing logged in this period."
                } else {
                    "Shelfmark starts noting when you read from this version on. Read for a few days and this fills in."
                },
            )
        } else {
            Weekdays(
                dashboard.weekdays,
            )
            DayParts(
                dashboard.dayParts,
            )
        }
    }
}
