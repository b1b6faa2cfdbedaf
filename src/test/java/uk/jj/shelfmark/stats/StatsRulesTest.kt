/*
 * Checks the period totals, streaks, heat map and yearly goal rules of Stats against a fixed
 * Wednesday as today. build feeds one map of day to seconds read into StatsInput both as a map and
 * as one ReadEntry per day, in UTC. The other methods are called directly with days and counts.
 */
package uk.jj.shelfmark.stats

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import uk.jj.shelfmark.data.ReadEntry
import uk.jj.shelfmark.data.StatBook

class StatsRulesTest {
    private val today = LocalDate.parse("2026-12-16") // a Wednesday, day 350 of 365

    private fun day(s: String) = LocalDate.parse(s)

    private fun build(period: Period, days: Map<LocalDate, Int>, books: List<StatBook> = emptyList(), yearGoal: Int = 0) =
        Stats.build(StatsInput(today, days, days.map { (d, s) -> ReadEntry(d.toString(), 20, "m", "dev", s) },
            books, emptyList(), 20, yearGoal, ZoneOffset.UTC), period)

    @Test fun periodsTotalTheirOwnSpanAndCompareWithTheOneBefore() {
        val days = mapOf(day("2026-12-14") to 1200, day("2026-12-16") to 600, day("2026-12-07") to 300,
            day("2026-11-30") to 3600, day("2025-12-20") to 1800)
        val week = build(Period.WEEK, days)
        // This week, Monday onward, holds 1200 + 600 = 1800 seconds, and the week before holds
        // 300.
        assertEquals(listOf(1800, 300), listOf(week.seconds, week.secondsBefore))
        // Month adds the earlier 300 for 2100, year adds 3600 for 5700, and all time adds the
        // oldest 1800 for 7500.
        assertEquals(listOf(2100, 5700, 7500), listOf(Period.MONTH, Period.YEAR, Period.ALL).map { build(it, days).seconds })
        val all = build(Period.ALL, days)
        assertEquals(day("2025-12-20"), all.from)
        // All time starts at the first reading day and has no earlier span to compare with.
        assertNull(all.secondsBefore)
        // The month before the 31st ends at the end of a shorter month.
        assertEquals(day("2026-02-01") to day("2026-02-28"), Stats.before(Period.MONTH, day("2026-03-01"), day("2026-03-31")))
    }

    @Test fun streaksCountDaysOfAMinuteOrMoreAndWaitForToday() {
        val days = (1..5).associate { day("2026-12-0$it") to 600 } +
            mapOf(day("2026-12-13") to 60, day("2026-12-14") to 90, day("2026-12-15") to 61, day("2026-12-16") to 30,
                day("2026-12-12") to 59)
        // Today has less than a minute so far: the run up to yesterday still counts.
        assertEquals(3 to 5, Stats.streaks(days, today))
        // Two days later, with nothing read the day before, the current streak is 0 while the best
        // stays 5.
        assertEquals(0 to 5, Stats.streaks(days, day("2026-12-18")))
    }

    @Test fun heatMapStartsOnTheMonday25WeeksBack() {
        // (StatsTest checks that days after today are null.)
        val d = build(Period.WEEK, mapOf(day("2026-06-22") to 70))
        // There are 26 week columns, the first starting on the Monday 25 weeks before this week's.
        assertEquals(day("2026-06-22") to 26, d.heatFrom to d.heat.size)
        assertEquals(70, d.heat.first().first())
    }

    @Test fun yearGoalPaceIsTheGoalsShareOfTheYearSoFar() {
        val book = { at: String -> StatBook(at, at, "A", "", LocalDate.parse(at).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(), null, null) }
        val d = build(Period.YEAR, emptyMap(), listOf(book("2026-01-05"), book("2026-07-01"), book("2025-12-31")), yearGoal = 24)
        // 24 * 350 / 365 = 23.0
        assertEquals(listOf(2, 23), listOf(d.yearFinished, d.yearExpected))
        assertEquals("21 behind", Stats.yearStanding(d.yearFinished, d.yearExpected, d.yearGoal))
        // Ahead or behind is finished minus expected. Reaching the goal reads "Goal reached" even
        // when behind pace, and a goal of 0 gives an empty string.
        assertEquals(listOf("2 ahead", "On track", "Goal reached", ""), listOf(
            Stats.yearStanding(5, 3, 24), Stats.yearStanding(3, 3, 24), Stats.yearStanding(24, 30, 24), Stats.yearStanding(9, 3, 0)))
    }
}
