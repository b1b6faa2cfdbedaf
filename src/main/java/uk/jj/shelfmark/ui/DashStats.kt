/*
 * Packs today's date, every reading-log day from the context, the entries, books, annotation marks
 * and both goals into a StatsInput for Stats.build; the period state is read once per call, so a
 * later change needs a fresh call.
 */
package uk.jj.shelfmark.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import uk.jj.shelfmark.data.AnnotationWithBook
import uk.jj.shelfmark.data.ReadEntry
import uk.jj.shelfmark.data.ReadingLog
import uk.jj.shelfmark.data.StatBook
import uk.jj.shelfmark.stats.Mark
import uk.jj.shelfmark.stats.Stats
import uk.jj.shelfmark.stats.StatsInput

/** Assemble the stats dashboard for the currently selected [period]. */
internal fun buildDashStats(
    context: Context,
    entries: List<ReadEntry>,
    books: List<StatBook>,
    annotations: List<AnnotationWithBook>,
    dailyGoal: Int,
    yearGoal: Int,
    period: MutableState<uk.jj.shelfmark.stats.Period>,
) = Stats.build(
    StatsInput(
        LocalDate.now(),
        ReadingLog.allDays(context),
        entries, books,
        annotations.map {
            // Each annotation becomes a Mark of creation time, kind and whether its note holds
            // text; a whitespace-only note counts as none.
            Mark(it.a.createdAt, it.a.kind, it.a.note.isNotBlank())
        },
        dailyGoal, yearGoal,
    ),
    period.value,
)
