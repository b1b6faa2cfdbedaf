/*
 * Lays out the notes screen: a search field and kind filter pills above a scrolling list of
 * annotations grouped by book. Typing and pill taps write straight into the caller's search and
 * kind states, while the list shows only what the caller passes as shown. Each book group gets a
 * header followed by its entries sorted by progress.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.AnnotationWithBook

@Composable
fun NotesScreenContent(
    pad: PaddingValues,
    shown: List<AnnotationWithBook>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    search: androidx.compose.runtime.MutableState<String>,
    kind: androidx.compose.runtime.MutableState<String>,
    db: uk.jj.shelfmark.data.AppDb,
) {
    Column(
        modifier = Modifier
            .padding(top = pad.calculateTopPadding())
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SearchBox(search.value, { search.value = it }, "Search notes and highlights",
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            )
        PillRow(modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)) {
            notesKindPills(kind)
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            groupedItems(shown, scope, context, db)
        }
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.groupedItems(
    shown: List<AnnotationWithBook>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    db: uk.jj.shelfmark.data.AppDb,
) {
    // Groups follow each md5's first appearance. Header keys get an h prefix while rows use
    // annotation ids, and Compose rejects duplicate keys anywhere in the list.
    val groups = shown.groupBy { it.a.md5 }
    groups.forEach { (md5, bookAnns) ->
        item(key = "h$md5") {
            NotesGroupHeader(bookAnns)(this)
        }
        val sortedBookAnns = bookAnns.sortedWith(ProgressComparator())
        // Each row builds a NotesItemContent over the sorted group and invokes it with the row
        // index.
        items(sortedBookAnns.size, key = { sortedBookAnns[it].a.id }) { i -> with(NotesItemContent(sortedBookAnns, scope, context, db)) { invoke(i) } }
    }
    // With nothing to show, one empty item is still emitted.
    if (shown.isEmpty()) item { }
}
