/*
 * Renders the footer of the category list from three observed State values: the look-up and
 * double-check counts feed SortProgress.lines, the double-check count alone decides whether an
 * explanatory note appears, and the sorting text is shown or, when blank, replaced by
 * LookupWorker.waitingFor(context). Each value is read inside the composable, so a change to any
 * of them recomposes this item.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.SortProgress

/**
 * Footer item: the sorting progress lines, a note on double-checks
 * while any are pending, and the current sorting status (or what the
 * lookup is waiting for when there is none).
 */
internal class CategoriesScreenStatus(
    private val toLookUp: State<Int>,
    private val toDoubleCheck: State<Int>,
    private val sorting: State<String>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each string returned by SortProgress.lines becomes its own Text, so an empty list
            // shows no progress lines.
            SortProgress
                .lines(
                    toLookUp.value,
                    toDoubleCheck.value,
                ).forEach { line ->
                    Text(
                        line,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            // The note shows only while the count is positive; zero hides it.
            if (toDoubleCheck.value > 0) {
                Text(
                    "A double-check asks a second catalogue about a book the first one " +
                        "could not place well.",
                    Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val status = sorting.value
            // ifBlank treats an empty or whitespace-only status as absent and shows
            // LookupWorker.waitingFor(context) in its place.
            Text(
                status.ifBlank { LookupWorker.waitingFor(context) },
                Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
