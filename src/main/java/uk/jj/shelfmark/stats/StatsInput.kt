package uk.jj.shelfmark.stats

import java.time.LocalDate
import java.time.ZoneId
import uk.jj.shelfmark.data.ReadEntry
import uk.jj.shelfmark.data.StatBook

/**
 * Everything the dashboard is worked out from.
 *
 * @property days seconds read per day.
 * @property log the reading log.
 * @property books the library.
 * @property marks passages marked in books.
 * @property zone the zone the days were counted in.
 */
class StatsInput(
    val today: LocalDate,
    val days: Map<LocalDate, Int>,
    val log: List<ReadEntry>,
    val books: List<StatBook>,
    val marks: List<Mark>,
    val goalMinutes: Int,
    val yearGoal: Int,
    val zone: ZoneId = ZoneId.systemDefault(),
)
