/*
 * Renders the book list screen as one column: a search box, filter rows, an optional status note,
 * then a body that is a spinner, an empty message, a grid or a list. The body depends on books,
 * the search text, the filter and the grid flag. Typing writes straight back into searchState, and
 * filter changes go only through setFilter. Every other input is only read from hoisted state, so
 * the screen recomposes when the caller updates it.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.BookLite
import uk.jj.shelfmark.data.ChipCounts
import uk.jj.shelfmark.data.NameCount
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.SeriesTools

@Composable
internal fun BookListScreenContent(
    pad: PaddingValues,
    searchState: MutableState<String>,
    kind: String,
    filter: BookFilter,
    setFilter: (BookFilter) -> Unit,
    top: Boolean,
    unsorted: Boolean,
    context: Context,
    grid: Boolean,
    scope: CoroutineScope,
    catCounts: State<List<NameCount>>,
    have: State<ChipCounts?>,
    numbers: State<List<Double>>,
    firstPass: State<Int>,
    checking: State<Int>,
    sorting: State<String>,
    books: State<List<BookLite>?>,
    details: MutableState<BookLite?>,
) {
    // Only the top inset of pad is applied here; the lists add their own bottom padding of 24dp
    // instead.
    Column(
        Modifier
            .padding(top = pad.calculateTopPadding())
            .fillMaxSize()
    ) {

        // Search
        val q = searchState.value
        // Keyed on searchState, so the same setter lambda is reused across recompositions until a
        // different state object is passed in.
        SearchBox(
            value = q,
            onValueChange = remember(searchState) { { it: String -> searchState.value = it } },
            hint = "Search title, author or series",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        )

        // Category counts are shown only on the top-level screen; everywhere else the rows get an
        // empty list.
        FilterRows(
            kind = kind,
            filter = filter,
            set = setFilter,
            catCounts = if (top) catCounts.value else emptyList(),
            c = have.value,
        )

        // Status line: missing series numbers, or how many unsorted books still await a look-up.
        val note: String = if (kind == "series") {
            // The series kind is checked first, so a series screen never shows the unsorted
            // look-up messages.
            SeriesTools.missingLine(SeriesTools.missing(numbers.value))
        } else if (unsorted) {
            val left = firstPass.value
            // While any book still waits for its first look-up, this message wins; with 3 left it
            // ends "3 to go."
            if (left > 0)
                "Checking these again becomes available once every book has had its first look-up: $left to go."
            else {
                val working = checking.value
                // With none waiting and, say, 2 still being checked, the note reads "Still
                // checking 2 of these…", plus any cadence suffix.
                if (working > 0) {
                    // The hold-back hint is added only when sorting is blank, and only when
                    // heldBackBy returns non-null; a leading space separates it from the sentence.
                    val cadence = if (sorting.value.isBlank())
                        LookupWorker.heldBackBy(context)?.let { " $it" } ?: ""
                    else ""
                    "Still checking $working of these. Any that are recognised move to their category." + cadence
                } else ""
            }
        } else ""
        // An empty note adds no Text, so it also adds no spacing.
        if (note.isNotEmpty()) Text(
            note,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 2.dp, bottom = 6.dp),
        )

        books.value.let { shown: List<BookLite>? ->
            when {
                // A null list means the books have not loaded yet; an empty list is a loaded
                // result with no matches.
                shown == null -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                // Distinguishes an empty shelf (no search text and no active filter) from a search
                // or filter that excludes everything.
                shown.isEmpty() -> Text(
                    if (searchState.value.isBlank() && !filter.any) "No books here yet."
                    else "Nothing matches.",
                    modifier = Modifier.padding(32.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Adaptive cells fit as many columns of at least 104dp as the width allows: 340dp
                // of usable width gives 3 columns.
                grid -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 104.dp),
                    contentPadding = PaddingValues(start = 10.dp, end = 10.dp, bottom = 24.dp),
                ) {
                    // Keys come from each book's id, so ids must be unique within shown; Compose
                    // lazy layouts reject duplicate keys.
                    items(shown.size, ItemKeyAdapter({ it.id }, shown), contentType = ItemContentTypeAdapter(NullContentType, shown)) {
                        // Tiles receive kind, which the list rows below do not.
                        BookTileItem(shown, kind, context, scope, details)(this, it)
                    }
                }

                else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    items(shown.size, ItemKeyAdapter({ it.id }, shown), BookListItemContentType(BookListNullContentType, shown)) {
                        BookRowItem(shown, context, scope, details)(this, it)
                    }
                }
            }
        }
    }
}
