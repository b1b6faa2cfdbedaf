/*
 * Turns a StatsInput (per-day totals, reading log rows, books, marks and goals) into one Dashboard
 * for a chosen period that ends today. build parses the log days, takes the period's first day
 * from start and the comparison span from before, then derives every section of the dashboard from
 * the same parsed lists. Chart totals, streaks and the heatmap read the flat day map; leaders,
 * weekday and part-of-day totals read the log rows. The other public functions (change, duration,
 * count, yearStanding, dayPart) turn numbers into display text and take no state from build.
 */
package uk.jj.shelfmark.stats

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import uk.jj.shelfmark.data.ReadingStats
import uk.jj.shelfmark.data.StatBook
import uk.jj.shelfmark.lookup.Shelves

/**
 * Builds the reading [Dashboard] from raw inputs.
 */
@Suppress("TooManyFunctions")
object Stats {

    /**
     * Index 0 into PART_NAMES and into build's part-of-day array; dayPart returns the literals 1
     * to 3 for the other parts, so PART_NAMES must keep this order.
     */
    const val PARTS_MORNING = 0

    val PART_NAMES = listOf("Morning", "Afternoon", "Evening", "Night")

    /**
     * One-letter labels for the YEAR bars, indexed by month value minus one.
     */
    private val MONTHS = listOf("J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D")

    /**
     * Three-letter names, used only for the first ALL bar when it isn't a January.
     */
    private val MONTH_NAMES = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /**
     * Aggregates the [period] that ends today: chart bars, time per weekday and part of day,
     * leading books, genres, subjects and authors, streaks, the year goal, the heatmap and
     * the milestones.
     */
    fun build(input: StatsInput, period: Period): Dashboard {
        val today = input.today
        // Converts epoch millis to a date in the input's zone, so an evening finish counts on the
        // user's own day.
        fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(input.zone).toLocalDate()

        // Log rows whose day can't be parsed are skipped.
        val log = input.log.mapNotNull { entry -> runCatching { LocalDate.parse(entry.day) }.getOrNull()?.let { it to entry } }
        // A finishedAt of zero or less means unfinished; the (day, book) pairs are reused for the
        // period, the previous span, the year and the milestones.
        val finished = input.books.filter { it.finishedAt > 0 }.map { dayOf(it.finishedAt) to it }
        // The earliest of the first day with a positive total, the first finish and the first log
        // row; with all three empty it falls back to today. Only the ALL period uses it.
        val firstDay = listOfNotNull(
            input.days.filterValues { it > 0 }.keys.minOrNull(),
            finished.minOfOrNull { it.first },
            log.minOfOrNull { it.first },
        ).minOrNull() ?: today

        val periodStart = start(period, today, firstDay)
        // Null for ALL, which turns off every previous-period comparison below.
        val previous = before(period, periodStart, today)
        // Rows dated after today are dropped along with those before the period.
        val days = log.filter { it.first >= periodStart && it.first <= today }
        val events = days.map { (day, event) -> event to day }
        val byMd5 = input.books.associateBy { it.md5 }

        // Reading per weekday (0=Mon…6=Sun) and per part of day within the period.
        val byWeekday = IntArray(7)
        // ISO weekday values run Monday=1 to Sunday=7, hence the minus one; a Sunday lands in
        // index 6.
        val byPart = IntArray(4)
        events.forEach { (event, day) ->
            byWeekday[day.dayOfWeek.value - 1] += event.seconds
            byPart[dayPart(event.hour)] += event.seconds
        }

        // Bar heights come from the flat day map, not from the log, so they can differ from the
        // event totals.
        val bars = when (period) {
            Period.WEEK -> (0..6).map { index ->
                val day = periodStart.plusDays(index.toLong())
                Bar("MTWTFSS"[index].toString(), input.days[day] ?: 0, day == today)
            }
            Period.MONTH -> (1..periodStart.lengthOfMonth()).map { index ->
                val day = periodStart.withDayOfMonth(index)
                // Only day 1 and multiples of 5 get a label; a 30-day month shows 1, 5, 10 … 30.
                Bar(if (index == 1 || index % 5 == 0) "$index" else "", input.days[day] ?: 0, day == today)
            }
            Period.YEAR -> (1..12).map { index ->
                val monthStart = periodStart.withMonth(index).withDayOfMonth(1)
                val monthEnd = periodStart.withMonth(index).run { withDayOfMonth(lengthOfMonth()) }
                // Only the month value is compared, which is enough because periodStart lies in
                // today's year.
                Bar(MONTHS[index - 1], input.days.daysIn(monthStart, monthEnd), index == today.monthValue)
            }
            Period.ALL -> { // bucket by month, at most 24; label the year at each January
                val firstMonth = today.withDayOfMonth(1)
                // An inclusive count of months; starting 30 months before today's month gives 31,
                // which shown then caps at 24, dropping the oldest.
                val totalMonths = ChronoUnit.MONTHS.between(periodStart.withDayOfMonth(1), firstMonth).toInt() + 1
                val shown = minOf(totalMonths, 24)
                val startMonth = firstMonth.minusMonths((shown - 1).toLong())
                (0 until shown).map { index ->
                    val month = startMonth.plusMonths(index.toLong())
                    // The year is shown at each January; the first bar also gets a label, its
                    // month name, so the chart never starts unlabelled.
                    val label = if (month.monthValue == 1 || index == 0) {
                        if (month.monthValue == 1) "${month.year}" else MONTH_NAMES[month.monthValue - 1]
                    } else ""
                    Bar(label, input.days.daysIn(month, month.withDayOfMonth(month.lengthOfMonth())), month == today.withDayOfMonth(1))
                }
            }
        }

        // A book no longer in the library keeps its time under a placeholder title with an empty
        // author; books under one minute are dropped before the top five by seconds are taken.
        val leaders = events.groupBy { it.first.md5 }.map { (md5, e) ->
            val book = byMd5[md5]
            BookTime(
                book,
                book?.title ?: "A book no longer in the library",
                book?.author.orEmpty(),
                e.sumOf { it.first.seconds },
                ReadingStats.pages(e.sumOf { it.first.words }, e.sumOf { it.first.pages }),
            )
        }
            .filter { it.seconds >= 60 }
            .sortedByDescending { it.seconds }
            .take(5)

        val finishedInPeriod = finished
            .filter { it.first in periodStart..today }
            .map { it.second }
        val finishedShelves = finishedInPeriod.map { Shelves.shown(it.catPath) }
        // One entry per Shelves.GROUPS in that order, zero counts included, matched on the first
        // level of each finished book's shelf path.
        val genres = Shelves.GROUPS.map { group -> Named(group, count = finishedShelves.count { it.firstOrNull() == group }) }
        // Second shelf level under a known group, normalised by Shelves.british; ties on count are
        // broken alphabetically.
        val subjects = finishedShelves
            .filter { it.size >= 2 && it[0] in Shelves.GROUPS }
            .groupingBy { Shelves.british(it[1]) }
            .eachCount()
            .map { (name, count) -> Named(name, count = count) }
            .sortedWith(compareByDescending<Named> { it.count }.thenBy { it.name })
            .take(5)

        // Seconds per non-blank author, counting only events whose book is still in the library.
        val authorTime = events.mapNotNull { (event, _) ->
            byMd5[event.md5]?.author?.takeIf { it.isNotBlank() }?.let { it to event.seconds }
        }.groupingBy { it.first }.fold(0) { total, (_, seconds) -> total + seconds }
        val authorBooks = finishedInPeriod
            .filter { it.author.isNotBlank() }
            .groupingBy { it.author }.eachCount()
        // Authors with time or with finishes; one is kept with at least five minutes or one
        // finished book.
        val authors = (authorTime.keys + authorBooks.keys)
            .map { author -> Named(author, authorTime[author] ?: 0, authorBooks[author] ?: 0) }
            .filter { it.seconds >= 5 * 60 || it.count > 0 }
            .sortedWith(compareByDescending<Named> { it.seconds }.thenByDescending { it.count }.thenBy { it.name })
            .take(5)

        // Same ranking as authors, applied to Non-Fiction subjects, keeping six.
        val subjectTime = events.mapNotNull { (event, _) ->
            byMd5[event.md5]?.let { subject(it) }?.let { it to event.seconds }
        }.groupingBy { it.first }.fold(0) { total, (_, seconds) -> total + seconds }
        val finishedSubjects = finishedInPeriod.mapNotNull(::subject)
            .groupingBy { it }.eachCount()
        val subjectLeaders = (subjectTime.keys + finishedSubjects.keys)
            .map { subject -> Named(subject, subjectTime[subject] ?: 0, finishedSubjects[subject] ?: 0) }
            .filter { it.seconds >= 5 * 60 || it.count > 0 }
            .sortedWith(compareByDescending<Named> { it.seconds }.thenByDescending { it.count }.thenBy { it.name })
            .take(6)

        // A mark counts in the period by the local day of its timestamp.
        val marksInPeriod = input.marks.filter { dayOf(it.at) in periodStart..today }

        // Authors already finished or read before the period began.
        val authorsStartedBefore = finished.filter { it.first < periodStart }.mapNotNull { it.second.author.takeIf(String::isNotBlank) }.toSet() +
            log.filter { it.first < periodStart }.mapNotNull { byMd5[it.second.md5]?.author?.takeIf(String::isNotBlank) }.toSet()
        // Authors first met in this period.
        val authorsStartedInside = if (period == Period.ALL) emptyList() else {
            (authorTime.filterValues { it >= 5 * 60 }.keys + authorBooks.keys)
                .filter { it !in authorsStartedBefore }
                .sorted()
        }

        val streakLengths = streaks(input.days, today)
        val current = streakLengths.first
        val bestStreak = streakLengths.second
        val year = today.withDayOfYear(1)
        val finishedThisYear = finishedIn(finished, year, today)
        // The goal prorated by day of year and rounded; a goal of 24 on day 91 of 365 gives 5.98,
        // so 6.
        val expectedBooks = if (input.yearGoal > 0) {
            Math.round(input.yearGoal.toFloat() * today.dayOfYear / today.lengthOfYear())
        } else 0
        val firstThisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // 26 columns of Monday-to-Sunday days starting 25 weeks before this Monday; days after
        // today are null so the last column stops at today, and days without data read 0.
        val heatmap = (0 until 26).map { week ->
            (0..6).map { day ->
                firstThisWeek.minusWeeks(25).plusDays(week.toLong() * 7 + day)
                    .let { if (it.isAfter(today)) null else input.days[it] ?: 0 }
            }
        }
        // Lifetime total over the whole day map, regardless of period.
        val totalLifeSeconds = input.days.values.sum()
        val bookCount = finished.size
        // Books finished, or read for at least half an hour, that are still in the library.
        val finishedMd5s = input.books.filter { it.finishedAt > 0 }.map { it.md5 }.toSet()
        // Built from the raw log, so rows with unparseable days still count toward the 30 minutes;
        // ids not found in the library are dropped.
        val readBooks = (finishedMd5s + input.log.groupBy { it.md5 }
            .filterValues { day -> day.sumOf { it.seconds } >= 30 * 60 }.keys)
            .mapNotNull { byMd5[it] }
        // Distinct group/subject shelves among those books; a top-level group alone doesn't count.
        val genresExplored = readBooks
            .map { Shelves.shown(it.catPath) }
            .filter { it.size >= 2 && it[0] in Shelves.GROUPS }
            .map { "${it[0]}/${it[1]}" }
            .toSet().size
        // Every mark kind other than "bookmark" counts as an annotation.
        val annotationCount = input.marks.count { it.kind != "bookmark" }
        // Each tier list is ascending, which achievement relies on to find the tiers either side
        // of the value.
        val milestones = listOf(
            achievement("Books finished", "book", bookCount, listOf(1, 5, 10, 25, 50, 100, 250, 500, 1000), "book"),
            achievement("Hours read", "time", totalLifeSeconds / 3600, listOf(1, 10, 25, 50, 100, 250, 500, 1000, 2500), "hour"),
            achievement("Days in a row", "streak", bestStreak, listOf(3, 7, 14, 30, 60, 100, 200, 365), "day"),
            achievement("Subjects and genres explored", "subject", genresExplored, listOf(3, 5, 10, 20, 30, 50), "subject"),
            achievement("Highlights and notes", "note", annotationCount, listOf(10, 50, 100, 250, 500, 1000), ""),
        )

        val periodSeconds = input.days.daysIn(periodStart, today)
        val previousSeconds = previous?.let { input.days.daysIn(it.first, it.second) }

        // Arguments are positional, so their order must match the Dashboard constructor; active
        // days need at least 60 seconds, and the day count includes both ends.
        return Dashboard(
            period,
            periodStart,
            today,
            periodSeconds,
            previousSeconds,
            finishedInPeriod.size,
            previous?.let {
                // Finishes in the comparison span, null for ALL like the previous seconds.
                finishedIn(finished, it.first, it.second)
            },
            events.sumOf { it.first.words },
            events.sumOf { it.first.pages },
            input.days.count { it.value >= 60 && it.key in periodStart..today },
            (ChronoUnit.DAYS.between(periodStart, today) + 1).toInt(),
            bars,
            byWeekday.toList(),
            byPart.toList(),
            leaders,
            genres,
            subjects,
            authors,
            subjectLeaders,
            marksInPeriod.count { it.kind == "highlight" && !it.hasNote },
            marksInPeriod.count { it.kind == "note" || it.kind == "highlight" && it.hasNote },
            authorsStartedInside,
            input.days[today] ?: 0,
            input.goalMinutes,
            current,
            bestStreak,
            finishedThisYear,
            input.yearGoal,
            expectedBooks,
            heatmap,
            firstThisWeek.minusWeeks(25),
            milestones,
            totalLifeSeconds,
            bookCount,
            input.log.isNotEmpty(),
        )
    }

    // ——— helpers ———

    /** Seconds read within [from]..[to] (inclusive) from the flat day map. */
    private fun Map<LocalDate, Int>.daysIn(from: LocalDate, to: LocalDate): Int =
        entries.sumOf { if (it.key in from..to) it.value else 0 }

    /**
     * Both ends are inclusive.
     */
    private fun finishedIn(finished: List<Pair<LocalDate, StatBook>>, from: LocalDate, to: LocalDate): Int =
        finished.count { it.first in from..to }

    /** Non-Fiction subject shelf of a book, or null when it has none. */
    private fun subject(book: StatBook): String? {
        val shelf = Shelves.shown(book.catPath)
        // Only Non-Fiction books have a subject; the second shelf level is normalised by
        // Shelves.british.
        return if (shelf.size >= 2 && shelf[0] == "Non-Fiction") Shelves.british(shelf[1]) else null
    }

    /** Where [value] stands on its ladder of [tiers]: the last tier reached and the next one, null where there is none. */
    private fun achievement(label: String, icon: String, value: Int, tiers: List<Int>, unit: String): Milestone {
        // With books at 7 on 1, 5, 10 … this gives 5 and 10; below the first tier prev is null,
        // past the last next is null.
        val prev = tiers.lastOrNull { it <= value }
        val next = tiers.firstOrNull { it > value }
        return Milestone(label, icon, prev, next, value, unit)
    }

    /** The same span one period earlier, or null for all time. */
    fun before(period: Period, from: LocalDate, to: LocalDate): Pair<LocalDate, LocalDate>? = when (period) {
        Period.WEEK -> from.minusWeeks(1) to to.minusWeeks(1)
        // The same number of days into the previous month, clamped to its end: on the 31st, with a
        // 30-day previous month, the end would spill past it and becomes its 30th.
        Period.MONTH -> {
            val start = from.minusMonths(1)
            val end = start.plusDays(ChronoUnit.DAYS.between(from, to))
            val monthEnd = start.withDayOfMonth(start.lengthOfMonth())
            start to (if (end > monthEnd) monthEnd else end)
        }
        // minusYears moves a leap day to the 28th.
        Period.YEAR -> from.minusYears(1) to to.minusYears(1)
        Period.ALL -> null
    }

    /** First day of the period containing [today]; for all time, the earlier of [first] and [today]. */
    fun start(period: Period, today: LocalDate, first: LocalDate): LocalDate = when (period) {
        Period.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        Period.MONTH -> today.withDayOfMonth(1)
        Period.YEAR -> today.withDayOfYear(1)
        Period.ALL -> if (first <= today) first else today
    }

    private fun isStreakDay(days: Map<LocalDate, Int>, day: LocalDate) =
        (days[day] ?: 0) >= 60

    /** Consecutive-day streaks, current and longest. A streak day is one where the user read ≥ 60 seconds. */
    fun streaks(days: Map<LocalDate, Int>, today: LocalDate): Pair<Int, Int> {
        var current = 0
        // When today isn't yet a streak day, counting starts from yesterday, so an unread morning
        // doesn't reset the current streak.
        var cursor = if (isStreakDay(days, today)) today else today.minusDays(1)
        while (isStreakDay(days, cursor)) { current++; cursor = cursor.minusDays(1) }
        // Streak days up to today in date order; a gap of more than one day restarts the run at 1.
        val sorted = days.keys.filter { isStreakDay(days, it) && it <= today }.sorted()
        var best = 0; var run = 0; var prev: LocalDate? = null
        for (date in sorted) {
            run = if (prev != null && prev.plusDays(1) == date) run + 1 else 1
            best = maxOf(best, run); prev = date
        }
        // maxOf keeps best at least as long as current.
        return current to maxOf(best, current)
    }

    /** Part of day for an hour: morning, afternoon, evening or night (see [PART_NAMES]). */
    fun dayPart(hour: Int) = when (hour) { in 5..11 -> PARTS_MORNING; in 12..16 -> 1; in 17..21 -> 2; else -> 3 }

    /**
     * Empty when there is no previous span; amount formats the absolute difference, e.g. "Up 2 h
     * on last week".
     */
    fun change(now: Int, previous: Int?, period: Period, amount: (Int) -> String): String {
        if (previous == null) return ""
        val word = "last ${period.noun}"
        return if (now > previous) "Up ${amount(now - previous)} on $word"
        else if (now < previous) "Down ${amount(previous - now)} on $word"
        else "Same as $word"
    }

    /** Seconds, abbreviated: 4 h, 2 h 10 min, 45 min. */
    fun duration(seconds: Int): String {
        // Integer division drops leftover seconds: 7800 s is 130 min, "2 h 10 min", and 59 s gives
        // "0 min".
        val minutes = seconds / 60
        return when {
            minutes >= 60 && minutes % 60 == 0 -> "${minutes / 60} h"
            minutes >= 60 -> "${minutes / 60} h ${minutes % 60} min"
            else -> "$minutes min"
        }
    }

    /** A number with its noun, e.g. count(3, "book") gives "3 books". */
    fun count(n: Int, one: String, many: String = "${one}s"): String = "%,d %s".format(n, if (n != 1) many else one)

    /**
     * No goal gives empty text; reaching the goal is checked before ahead or behind, so 26 books
     * against a goal of 24 reads "Goal reached".
     */
    fun yearStanding(booksRead: Int, expectedBooks: Int, yearGoal: Int): String = when {
        yearGoal <= 0 -> ""
        booksRead >= yearGoal -> "Goal reached"
        booksRead > expectedBooks -> "${booksRead - expectedBooks} ahead"
        booksRead < expectedBooks -> "${expectedBooks - booksRead} behind"
        else -> "On track"
    }
}
