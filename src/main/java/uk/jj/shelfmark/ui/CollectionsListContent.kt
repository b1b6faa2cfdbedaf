/*
 * Shows the collections as a lazy list of tappable rows, each with its book count and a delete
 * button, or a hint row when there are none. The data arrives through the two State lists. A tap
 * on a row goes back through go, and the delete button only records the chosen collection in
 * deleting.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.BookCollection
import uk.jj.shelfmark.data.NameCount

/**
 * Only the top inset of pad is applied, so the list takes the rest of the available height.
 */
@Composable
internal fun CollectionsList(
    list: State<List<BookCollection>>,
    counts: State<List<NameCount>>,
    deleting: MutableState<BookCollection?>,
    go: (BookCollection) -> Unit,
    pad: PaddingValues,
) = LazyColumn(Modifier.padding(top = pad.calculateTopPadding()).fillMaxSize()) {
    // Rows are keyed by id so Compose keeps each row's state with its collection when the list
    // changes; ids must be unique, because LazyColumn throws on repeated keys.
    items(list.value, key = { it.id }) { c ->
        val label = c.name
        Row(
            Modifier.fillMaxWidth().clickable { go(c) }.padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all the spare width, which pushes the count and icon to
            // the end; a collection with no entry in counts shows 0.
            Text(label, modifier = Modifier.weight(1f))
            // Number of books in this collection, matched by collection id.
            Text(
                "${counts.value.firstOrNull { it.name == c.id }?.n ?: 0}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Marks the collection for deletion; the confirmation is shown elsewhere.
            IconButton(onClick = { deleting.value = c }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
    // The hint is added only when the list is empty, so it is then the only row.
    if (list.value.isEmpty()) item {
        Text(
            "No collections yet — create one below, or use “＋ Add to collection” on an upload.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(16.dp),
        )
    }
}
