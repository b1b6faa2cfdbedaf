/*
 * Renders the book list's top bar actions and wires each one to Prefs or Actions. The recheck
 * button appears only when unsorted is set. It is enabled only while firstPass and checking are
 * both 0, and its icon spins while a later check is running. The grid button flips the gridView
 * preference. The sort menu, hidden when kind is "series", writes the chosen key to the sort
 * preference and closes itself through the shared sortMenu state.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Prefs

/**
 * Top bar actions of the book list: add books, recheck, grid toggle and sort menu.
 */
@Composable
internal fun RowScope.BookListTopRowContent(
    top: Boolean,
    unsorted: Boolean,
    scope: CoroutineScope,
    context: Context,
    pdfs: Boolean,
    prefs: Prefs,
    grid: Boolean,
    kind: String,
    firstPass: State<Int>,
    checking: State<Int>,
    sortMenu: MutableState<Boolean>,
    sort: String
) {
    if (top) {
        AddBooksButton()
    }

    if (unsorted) {
        // True only after the first pass has finished and a check is in progress, e.g. firstPass 0
        // and checking 2 gives true, while firstPass 1 gives false.
        val checkingUnsorted = firstPass.value == 0 && checking.value > 0
        // Spin the recheck icon while a recheck is running
        val recheckAngle = if (checkingUnsorted) {
            val recheckSpin = rememberInfiniteTransition(label = "recheck")
            // One full turn every 1600 ms with linear easing, repeating without pause, so the icon
            // turns at an even speed.
            recheckSpin.animateFloat(
                0f,
                360f,
                infiniteRepeatable(
                    tween(1600, easing = LinearEasing)
                ),
                label = "recheck"
            ).value
        } else {
            0f
        }
        // The recheck runs in the given scope rather than in the click handler; disabling the
        // button while any check runs keeps a second recheck from starting on top of one.
        IconButton(
            onClick = { scope.launch { Actions.recheckFiles(context, pdfs) } },
            enabled = firstPass.value == 0 && checking.value == 0
        ) { RecheckIcon(recheckAngle) }
    }
    // Writes the inverse of the grid parameter; the new value only shows once grid comes back
    // changed on recomposition.
    IconButton(onClick = { prefs.set("gridView", !grid) }) {
        GridToggleIcon(
            grid = grid
        )
    }
    if (kind != "series") {
        Box {
            IconButton(onClick = { sortMenu.value = true }) { SortIcon() }
            DropdownMenu(
                expanded = sortMenu.value,
                onDismissRequest = { sortMenu.value = false }) {
                // The first of each pair is the value stored under "sort" and the second its
                // label; list order is the order shown in the menu.
                val sortOptions: List<Pair<String, String>> = listOf(
                    Pair("recent", "Recently read"), Pair(
                        "added",
                        "Recently added"
                    ), Pair("title", "Title"), Pair("author", "Author"), Pair(
                        "progress",
                        "Progress"
                    )
                )
                for ((key, text) in sortOptions) {
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = remember(prefs, key) { { prefs.set("sort", key); sortMenu.value = false } },
                        leadingIcon = { SortItemLeadingIcon(sort = sort, key = key) }
                    )
                }
            }
        }
    }
}
