/*
 * Shows the reading stats dashboard and the dialogs that set its two goals. StatsScreen collects
 * the read log, the books and the annotations as flows. It passes them to produceState as keys,
 * along with the chosen period, the prefs version and a resume counter, and any change to a key
 * starts a new buildDashStats run on the Default dispatcher. The dashboard stays null until all
 * three flows have emitted. StatsContent lays a Dashboard out as a lazy list of sections built
 * from the shared stats blocks. Two saveable flags open GoalDialog, whose result is written to
 * prefs.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Period
import uk.jj.shelfmark.stats.Stats

/**
 * The reading stats dashboard, worked out by [buildDashStats] from the reading log, the library and
 * the notes for the chosen period, again whenever one of them or a setting changes.
 */
@Composable
fun StatsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs.get(context) }
    val db = remember { AppDb.get(context) }
    val period = rememberSaveable { mutableStateOf(Period.WEEK) }
    // Kept as a State rather than unwrapped, because the State itself is passed on to
    // StatsScreenScaffoldContent.
    val version = prefs.version.collectAsState()
    // The day totals live outside the database, and today may have changed: read again on resume.
    var resumed by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        resumed++
        OnPauseOrDisposeResult(this)
    }
    // Each flow is remembered so recomposition keeps one collection. Starting from null tells "not
    // loaded yet" apart from an empty list.
    val entries by remember { db.readLog().watch() }.collectAsState(null)
    val books by remember { db.books().statBooks() }.collectAsState(null)
    val notes by remember { db.annotations().hub() }.collectAsState(null)
    // When any key changes, produceState cancels the running block and starts a new one, so a slow
    // build for old inputs cannot overwrite a newer result.
    val dash = produceState<Dashboard?>(null, entries, books, notes, period.value, version.value, resumed) {
        // Returning early leaves the value as it was: null on the first load, otherwise the last
        // dashboard.
        val e = entries ?: return@produceState
        val b = books ?: return@produceState
        val n = notes ?: return@produceState
        value = withContext(Dispatchers.Default) {
            // With the daily goal off the chart draws no goal line.
            buildDashStats(context, e, b, n, if (prefs.goalOn) prefs.goalMinutes else 0, prefs.yearGoal, period)
        }
    }
    // Which goal dialog is open is saved too, so an open dialog survives rotation.
    val askGoal = rememberSaveable { mutableStateOf(false) }
    val askYear = rememberSaveable { mutableStateOf(false) }
    Scaffold(topBar = { Top("Reading stats", onBack) }) { pad ->
        StatsScreenScaffoldContent(pad, dash, period, prefs, version, askGoal, askYear)
    }
    // Both dialogs write through prefs, using the preference key as the index.
    if (askGoal.value) GoalDialog("Daily reading goal", "Minutes a day", prefs.goalMinutes, { askGoal.value = false }) {
        prefs["goalMinutes"] = it
    }
    // A yearly goal of 0 makes the yearly section show only the number of books finished.
    if (askYear.value) GoalDialog("Yearly goal", "Books this year (0 for none)", prefs.yearGoal, { askYear.value = false }) {
        prefs["yearGoal"] = it
    }
}

/** The dashboard's sections, top to bottom, under the period pills. */
@Composable
internal fun StatsContent(
    d: Dashboard,
    onPeriod: (Period) -> Unit,
    goalOn: Boolean,
    onGoalOn: (Boolean) -> Unit,
    askGoal: () -> Unit,
    askYear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Period value, in declaration order; tapping a chip only reports it
                // through onPeriod.
                for (p in Period.values()) FilterChip(d.period == p, { onPeriod(p) }, { Text(p.label) })
            }
        }
        item {
            // The title is "All time" or "This" plus the period's noun. The line under it comes
            // from Stats.change, which compares this period's reading time with the one before.
            Section(
                if (d.period == Period.ALL) "All time" else "This ${d.period.noun}",
                Stats.change(d.seconds, d.secondsBefore, d.period, Stats::duration),
            ) {
                Row {
                    Fact(Stats.duration(d.seconds), "Reading time", Modifier.weight(1f))
                    // "%,d" groups thousands with the default locale's separator, and a count of
                    // exactly 1 takes the singular label.
                    Fact("%,d".format(d.finished), if (d.finished == 1) "Book finished" else "Books finished", Modifier.weight(1f))
                    Fact("%,d".format(d.readingDays), if (d.readingDays == 1) "Day read" else "Days read", Modifier.weight(1f))
                }
            }
        }
        item {
            Section("Daily goal", if (goalOn) "${d.goalMinutes} minutes a day" else "Off") {
                SwitchRow("Daily reading goal", null, goalOn, onGoalOn)
                if (goalOn) {
                    // Minutes read divided by the goal, with the goal raised to at least 1 so it
                    // can never divide by zero; Meter clamps anything past the goal to full.
                    // Example: 1350 seconds on a 30-minute goal gives 22.5 / 30 = 0.75.
                    Meter(d.todaySeconds / 60f / d.goalMinutes.coerceAtLeast(1))
                    // Integer division drops partial minutes, so 1350 seconds reads as 22.
                    Line("Today", "${d.todaySeconds / 60} of ${d.goalMinutes} min")
                    TextButton(askGoal) { ChangeGoalText() }
                }
                Line("Days in a row", "${d.streak}  ·  best ${d.bestStreak}")
            }
        }
        item { StatsContentReadingTimeItem(d)(this) }
        item { StatsContentWhenReadItem(d)(this) }
        item { StatsContentTilesItem(d)(this) }
        item { with(FinishedItem(d)) { Content() } }
        item { with(MostReadItem(d)) { Content() } }
        item { SubjectsSectionItem(d) }
        item {
            Section("Yearly goal", if (d.yearGoal > 0) "${d.yearFinished} of ${Stats.count(d.yearGoal, "book")} this year"
                else "${Stats.count(d.yearFinished, "book")} finished this year") {
                if (d.yearGoal > 0) {
                    // Only reached with a goal above 0, so the division is defined; a count beyond
                    // the goal fills the meter.
                    Meter(d.yearFinished.toFloat() / d.yearGoal)
                    Line(Stats.yearStanding(d.yearFinished, d.yearExpected, d.yearGoal), "${d.yearExpected} by today")
                    TextButton(askYear) { ChangeGoalText() }
                } else TextButton(askYear) { SetYearlyGoalText() }
            }
        }
        item {
            Section("Every day", "The last 26 weeks, a column a week") { HeatMap(d.heat) }
        }
        item {
            Section("Milestones", "Everything so far") {
                // A milestone with no next one shows only what has been reached.
                for (m in d.milestones) Line(m.what, "${m.have}" + (m.next?.let { "  ·  next $it" } ?: ""))
            }
        }
    }
}

/** Columns of Monday-first days, shaded by time read; days still to come are left blank. */
@Composable
private fun HeatMap(heat: List<List<Int?>>) {
    val on = MaterialTheme.colorScheme.primary
    val none = MaterialTheme.colorScheme.outlineVariant
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each inner list is one column of equal width, and aspectRatio makes each day a square,
        // so the map's height follows its width.
        for (week in heat) Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (seconds in week) {
                // An hour or more is full colour.
                val colour = when {
                    // Example: 1800 seconds gives an alpha of 0.25 + 0.75 × 0.5 = 0.625. A day
                    // under a minute uses the plain outline colour, and null days are transparent.
                    seconds == null -> Color.Transparent
                    seconds < 60 -> none
                    else -> on.copy(alpha = 0.25f + 0.75f * (seconds / 3600f).coerceAtMost(1f))
                }
                Box(Modifier.fillMaxWidth().aspectRatio(1f).background(colour, RoundedCornerShape(2.dp)))
            }
        }
    }
}

/** Asks for a whole number; Save stores it, anything unreadable keeps the old one. */
@Composable
private fun GoalDialog(title: String, label: String, now: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    // Not keyed on now: the text starts from now when the dialog enters composition and keeps the
    // user's edits after that.
    var text by remember { mutableStateOf(now.toString()) }
    // The field keeps digits only, at most four, so the number is between 0 and 9999 and
    // toIntOrNull fails only on empty text. In that case Save closes the dialog without calling
    // onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(text, { text = it.filter(Char::isDigit).take(4) }, label = { Text(label) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        },
        confirmButton = {
            TextButton({ text.toIntOrNull()?.let(onSave); onDismiss() }) { Text("Save") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
