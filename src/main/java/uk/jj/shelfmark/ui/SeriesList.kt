package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.SeriesRow
import uk.jj.shelfmark.lookup.SeriesTools

/** From this many rows the strip appears. */
const val STRIP_FROM = 30

private const val LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"

/** The slim vertical A-Z strip at the list's right edge: grey = has a group, dim = empty,
 *  the letter under a touch reads in the primary colour. */
@Composable
fun LetterStrip(present: Set<Char>, onLetter: (Char) -> Unit) {
    // the letter currently under the finger, null when nothing is held
    var grabbed by remember { mutableStateOf<Char?>(null, neverEqualPolicy()) }
    // pointerInput(Unit) starts its gesture loop once, so the callback is read through this state
    // to reach the newest lambda and the rows it captures.
    val latest by rememberUpdatedState(onLetter)
    Column(
        // fills the list's height and stacks 27 slices of it
        Modifier.width(28.dp).fillMaxHeight().padding(top = 2.dp, bottom = 10.dp)
            .testTag("letters")
            .pointerInput(Unit) {
                // one gesture: down picks a letter, the drag moves through the rest,
                // release clears the pick
                awaitEachGesture {
                    // a new letter under the finger is marked and jumped to
                    fun select(y: Float) {
                        // Maps the touch to one of 27 equal slices, clamped so drags above or
                        // below the strip pick '#' or 'Z'; at height 270 a touch at y 135 gives
                        // 13.5, truncated to index 13, 'M'.
                        val letter = LETTERS[(y / size.height * LETTERS.length).toInt().coerceIn(0, LETTERS.length - 1)]
                        // Moving within one slice neither redraws nor scrolls again; only crossing
                        // into a new letter jumps.
                        if (grabbed != letter) {
                            grabbed = letter
                            latest(letter)
                        }
                    }
                    val down = awaitFirstDown()
                    select(down.position.y)
                    // Consumed so the same touches are not also handled by other pointer handlers.
                    down.consume()
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // The gesture ends when the first finger lifts or no longer reports, and
                        // the highlight is then cleared.
                        if (change == null || !change.pressed) break
                        select(change.position.y)
                        change.consume()
                    }
                    grabbed = null
                }
            },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        for (c in LETTERS) {
            // Equal weights make each drawn letter sit in the same slice the touch arithmetic
            // above computes.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                val under = when {
                    grabbed == c -> MaterialTheme.colorScheme.primary
                    c in present -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                }
                Text(c.toString(), color = under, fontSize = 10.sp, lineHeight = 10.sp,
                    fontWeight = if (grabbed == c) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/**
 * The Series tab body: one list of series names, one line each, with an A-Z strip
 * beside a long list.
 */
@Composable
fun SeriesList(
    rows: List<SeriesRow>, state: LazyListState, strip: Boolean, modifier: Modifier = Modifier,
    empty: String = "", onOpen: (SeriesRow) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // the strip only shows for a long list in a frame at least 320dp tall
    BoxWithConstraints(modifier.fillMaxSize()) {
        // An unbounded height counts as tall enough.
        val shown = strip && rows.size >= STRIP_FROM && (if (maxHeight == Dp.Infinity) Dp.Infinity else maxHeight) >= 320.dp
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            LazyColumn(Modifier.weight(1f).testTag("series"), state, contentPadding = PaddingValues(bottom = 24.dp)) {
            // This extra item appears only with no rows, when the strip is hidden, so it never
            // shifts the strip's jump indexes.
            if (rows.isEmpty() && empty.isNotEmpty()) item { Text(empty, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(32.dp)) }
            // Names are the item keys, so two rows with the same name would break the list.
            items(rows, key = { it.name }, contentType = { null }) { row ->
                // one row: name and author stacked on the left, the progress on the right;
                // a series in progress reads in the primary colour
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(row) }
                        // a narrower end padding beside the strip
                        .padding(start = 16.dp, end = if (shown) 6.dp else 16.dp, top = 10.dp, bottom = 10.dp),
                    Arrangement.Start, Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // the author sits under the name
                        Text(row.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        SeriesTools.authorLine(row)?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Text(
                        SeriesTools.progress(row.n, row.finished),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (row.finished in 1 until row.n) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 12.dp),
                        maxLines = 1,
                    )
                }
            }
            }
            if (shown) {
                // The set of letters is rebuilt only when the rows change.
                val present = remember(rows) { rows.mapTo(HashSet()) { SeriesTools.letter(it.name) } }
                // scrollToItem suspends, so each jump runs in the composition's scope.
                LetterStrip(present) { c -> scope.launch { state.scrollToItem(SeriesTools.jumpIndex(rows, c)) } }
            }
        }
    }
}
