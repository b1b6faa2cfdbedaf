package uk.jj.shelfmark.stats

import java.time.LocalDate
import uk.jj.shelfmark.data.ReadingStats

/**
 * Everything the Stats dashboard shows, already worked out.
 *
 * @property secondsBefore seconds read in the span before, for comparison; may be null.
 * @property finishedBefore books finished in the span before, for comparison; may be null.
 * @property heat seconds read per day, laid out as rows of cells starting at [heatFrom].
 * @property newAuthors authors new in the span.
 * @property highlights passages marked in the span.
 */
class Dashboard(
    val period: Period,
    val from: LocalDate,
    val to: LocalDate,
    val seconds: Int,
    val secondsBefore: Int?,
    val finished: Int,
    val finishedBefore: Int?,
    val words: Int,
    val pages: Int,
    val readingDays: Int,
    val daysSoFar: Int,
    val bars: List<Bar>,
    val weekdays: List<Int>,
    /** Seconds read per part of the day. */
    val dayParts: List<Int>,
    val topBooks: List<BookTime>,
    /** What was being read, by category. */
    val groups: List<Named>,
    /** What was being read, by genre. */
    val genres: List<Named>,
    /** What was being read, by author. */
    val authors: List<Named>,
    /** What was being read, by subject. */
    val subjects: List<Named>,
    val highlights: Int,
    val notes: Int,
    val newAuthors: List<String>,
    val todaySeconds: Int,
    val goalMinutes: Int,
    val streak: Int,
    val bestStreak: Int,
    /** Books finished this year. */
    val yearFinished: Int,
    /** The yearly goal. */
    val yearGoal: Int,
    /** Where the year should stand by this date, judged against the yearly goal. */
    val yearExpected: Int,
    val heat: List<List<Int?>>,
    val heatFrom: LocalDate,
    val milestones: List<Milestone>,
    /** Everything read, whenever it was. */
    val totalSeconds: Int,
    /** Every book finished, whenever it was. */
    val totalFinished: Int,
    /** Whether there is any reading log at all. */
    val hasLog: Boolean,
) {
    /** Seconds read per day with any reading; zero when there were none. */
    val secondsPerReadingDay: Int get() = if (readingDays > 0) seconds / readingDays else 0

    /** What the reading time amounts to in standard pages. */
    val standardPages: Int get() = ReadingStats.pages(words, pages)
}
