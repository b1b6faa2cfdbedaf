package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Header + the category list. */
internal class CategoriesScreenContent(
    private val catState: LazyListState,
    private val at: List<String>,
    private val here: String,
    private val total: Int,
    private val go: (String) -> Unit,
    private val prefix: String,
    private val toLookUp: State<Int>,
    private val toDoubleCheck: State<Int>,
    private val sorting: State<String>,
    private val context: Context,
    private val children: List<Map.Entry<String, IntArray>>,
    private val loadedCounts: State<Any?>,
) {
    /**
     * Draws the header and category rows inside the area the scaffold leaves free, as given by
     * pad.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Nothing is drawn until the counts have loaded.
        if (loadedCounts.value == null) return
        // Only the top of the scaffold padding is applied; the list keeps a gap below its last row.
        LazyColumn(
            Modifier.padding(top = pad.calculateTopPadding()).fillMaxSize(), catState,
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Headers scroll away with the rows.
            if (at.isNotEmpty()) item { CategoriesScreenHeader(here, at, total, go, prefix)(this) }
            // Without a header, the look-up / double-check item shows while either count is above zero.
            if (at.isEmpty() && toLookUp.value + toDoubleCheck.value > 0) {
                // The State objects themselves are passed, not their current values, so the item
                // reads the counts on its own.
                item { CategoriesScreenStatus(toLookUp, toDoubleCheck, sorting, context)(this) }
            }
            // Each row is keyed by its entry key, so keys must be unique within children; a
            // LazyColumn throws on duplicate keys. The keys keep scroll position on the same
            // branch when rows move.
            items(children.size, key = { index -> children[index].key }) { CategoryItemContent(children, at, go)(this, it) }
            // Closing item when there is neither a header nor any branch.
            if (children.isEmpty() && at.isEmpty()) {
                // This item is shown only when there is neither a header nor any branch.
                item { Text("No books yet.", Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}
