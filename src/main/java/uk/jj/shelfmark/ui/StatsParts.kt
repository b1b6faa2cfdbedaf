/*
 * Holds the small drawing blocks the stats dashboard is made of. Section cards frame each block,
 * and Fact, Line, Label and Quiet draw text rows. Meter, BarChart, Weekdays, DayParts and Split
 * with its Legend draw charts, while Tile and big show headline values. None of them keeps state;
 * each draws only from its arguments. The charts scale their values against a top worked out from
 * the same data, and times arrive in seconds.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.jj.shelfmark.stats.Bar
import uk.jj.shelfmark.stats.Stats

// The building blocks of the stats dashboard's sections.

/** A card with a title and a quieter line under it. */
@Composable
internal fun Section(title: String, sub: String, content: @Composable ColumnScope.() -> Unit) {
    // Full width so every section card in the dashboard lines up.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A blank sub line is skipped rather than leaving an empty gap.
            if (sub.isNotBlank()) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // The content gets its own Column, so it is laid out in ColumnScope 10dp below the
            // heading lines.
            Column(Modifier.padding(top = 10.dp), content = content)
        }
    }
}

/** What a section says when it has nothing to show. */
@Composable
internal fun Quiet(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

/** A thin bar filled to [fraction] (clamped to 0..1). */
@Composable
internal fun Meter(fraction: Float, modifier: Modifier = Modifier) =
    LinearProgressIndicator({ fraction.coerceIn(0f, 1f) }, modifier.fillMaxWidth(),
        trackColor = MaterialTheme.colorScheme.surfaceVariant, drawStopIndicator = {})

/** A number with its label under it. */
@Composable
internal fun Fact(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Bars scaled to the tallest (or to the goal, when higher), with a dashed goal line when [goalSeconds] > 0. */
@Composable
internal fun BarChart(bars: List<Bar>, goalSeconds: Int, height: Dp = 120.dp) {
    // The scale top is the largest of the tallest bar, the goal and 60 seconds. The floor of 60
    // keeps the divisions below from dividing by zero and stops a few seconds of reading from
    // filling the chart. Example: bars up to 1800 with a goal of 1200 give a top of 1800.
    val top = maxOf(bars.maxOfOrNull { it.seconds } ?: 0, goalSeconds, 60)
    val current = MaterialTheme.colorScheme.primary
    // Bars other than the current one use the same colour at 45% opacity.
    val other = current.copy(alpha = 0.45f)
    val goal = MaterialTheme.colorScheme.tertiary
    // drawBehind paints the goal line under the bars, so a bar that reaches past the goal covers
    // it.
    Box(Modifier.fillMaxWidth().height(height).drawBehind {
        if (goalSeconds > 0) {
            // y is measured from the top: with a goal of 1200 and a top of 1800, the line sits a
            // third of the height down.
            val y = size.height * (1f - goalSeconds.toFloat() / top)
            drawLine(goal, Offset(0f, y), Offset(size.width, y), 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())))
        }
    }) {
        // Bottom alignment makes the bars grow upward, and equal weights give every bar the same
        // width.
        Row(Modifier.fillMaxSize(), Arrangement.spacedBy(2.dp), Alignment.Bottom) {
            // The height fraction is seconds over top, which is at most 1 because top is at least
            // every bar; 900 seconds against a top of 1800 fills half the height.
            for (bar in bars) Box(Modifier.weight(1f).fillMaxHeight(bar.seconds.toFloat() / top)
                .background(if (bar.current) current else other, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)))
        }
    }
    // The label row repeats the bar row's spacing and weights so each label sits under its bar.
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), Arrangement.spacedBy(2.dp)) {
        // Each label is one unwrapped line that may draw past its slot instead of being cut off.
        for (bar in bars) Text(bar.label, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center, maxLines = 1, softWrap = false, overflow = TextOverflow.Visible)
    }
}

/** Time read on each day of the week, Monday first. */
@Composable
internal fun Weekdays(seconds: List<Int>) =
    BarChart(seconds.mapIndexed { i, s -> Bar("MTWTFSS"[i].toString(), s) }, 0, 72.dp)

/** Time read in each part of the day (see [Stats.PART_NAMES]). */
@Composable
internal fun DayParts(seconds: List<Int>) {
    // Each meter is relative to the busiest part. Coercing to at least 1 covers an all-zero list,
    // and the fallback of 1 covers an empty one. Example: [600, 1200, 0, 300] gives 1200, so 600
    // fills half a meter.
    val most = seconds.maxOrNull()?.coerceAtLeast(1) ?: 1
    seconds.forEachIndexed { i, s ->
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Names are taken by position, so seconds must not hold more entries than
            // Stats.PART_NAMES.
            Text(Stats.PART_NAMES[i], Modifier.width(86.dp), style = MaterialTheme.typography.bodyMedium)
            Meter(s.toFloat() / most, Modifier.weight(1f))
            // Fixed widths for the name and the duration keep every meter starting and ending at
            // the same place.
            Text(Stats.duration(s), Modifier.width(78.dp), style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.End)
        }
    }
}

/** A small card: icon and title, a [big] value, and a line under it. */
@Composable
internal fun Tile(icon: ImageVector, title: String, value: AnnotatedString, sub: String, highlight: Boolean, modifier: Modifier) {
    // A highlighted tile takes primaryContainer as its container colour; other tiles keep the
    // default card colours.
    Card(modifier, colors = if (highlight) CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer)
        else CardDefaults.cardColors()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the title beside it says the same.
                Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Text(title, Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelLarge)
            }
            // The value is an AnnotatedString so the spans from big keep their size; bodyMedium
            // applies only where no span sets a style.
            Text(value, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** [value] large, followed by [rest] at the normal size, e.g. "12" and " of 30". */
internal fun big(value: String, rest: String = ""): AnnotatedString = buildAnnotatedString {
    // Only the value carries the span; rest takes the style of the Text it is shown in.
    withStyle(SpanStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold)) { append(value) }
    append(rest)
}

/** One bar split in proportion to [counts], each part in its colour. */
@Composable
internal fun Split(counts: List<Int>, colours: List<Color>) {
    // Clipping the row rounds the two ends of the whole bar rather than each part.
    Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
        // Zero counts are skipped because a weight must be positive. The colour is picked by the
        // count's own index modulo the number of colours, so a part keeps its colour when the
        // parts before it are empty. Example: counts [3, 0, 1] give a bar three quarters in colour
        // 0 and one quarter in colour 2.
        counts.forEachIndexed { i, n ->
            if (n > 0) Box(Modifier.weight(n.toFloat()).fillMaxHeight().background(colours[i % colours.size]))
        }
    }
}

/** A key to one part of a [Split]. */
@Composable
internal fun Legend(colour: Color, name: String, value: String) {
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(colour, CircleShape))
        // The name takes the remaining width, which pushes the value to the end of the row.
        Text(name, Modifier.padding(start = 8.dp).weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.labelLarge)
    }
}

/** A small heading inside a section. */
@Composable
internal fun Label(text: String) =
    Text(text, Modifier.padding(top = 12.dp, bottom = 2.dp), style = MaterialTheme.typography.labelLarge)

/** A name with its value at the end of the row. */
@Composable
internal fun Line(name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // A long name shrinks with an ellipsis so that the value stays whole at the end of the
        // row.
        Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.padding(start = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
}
