/*
 * Checks that Stats.build, given a Wednesday in UTC, a map of seconds read per day, a read log,
 * one book and one mark, produces the week dashboard's bars, total, finished count, top books and
 * heat map.
 */
package uk.jj.shelfmark.stats

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.jj.shelfmark.data.ReadEntry
import uk.jj.shelfmark.data.StatBook

class StatsTest {
    @Test fun weekDashboardFromLogDaysAndBooks() {
        val today = LocalDate.parse("2026-12-16") // a Wednesday
        val emma = StatBook("m", "Emma", "Jane Austen", "Fiction / Classics",
            today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), null, null)
        val d = Stats.build(StatsInput(
            today, mapOf(today.minusDays(2) to 600, today to 1200),
            listOf(ReadEntry("2026-12-16", 9, "m", "dev", 1200, 600, 3)), listOf(emma),
            listOf(Mark(1, "highlight", true)), 20, 12, ZoneOffset.UTC), Period.WEEK)

        // Bars start on Monday: the 600 seconds from two days back fall on Monday, and today's
        // 1200 fall on Wednesday.
        assertEquals(listOf(600, 0, 1200, 0, 0, 0, 0), d.bars.map { it.seconds })
        assertEquals(1800, d.seconds)
        assertEquals(1, d.finished)
        assertEquals(listOf("Emma"), d.topBooks.map { it.title })
        // Days after today have no cell value yet.
        assertEquals(listOf(600, 0, 1200, null, null, null, null), d.heat.last())
    }
}
