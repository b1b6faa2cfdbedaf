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
        ) lazyListContent@{
            // The item lambdas capture these locals rather than reading the class fields.
            val header = at; val branches0 = children; val title = here
            val count = total; val select = go; val pfx = prefix
            val lookUp = toLookUp; val doubleCheck = toDoubleCheck; val isSort = sorting; val app = context
                        // Headers scroll away with the rows.
            if (header.isNotEmpty()) item { CategoriesScreenHeader(title, header, count, select, pfx)(this) }
            // Without a header, the look-up / double-check item shows while either count is above zero.
            if (header.isEmpty() && lookUp.value + doubleCheck.value > 0) {
                // The State objects themselves are passed, not their current values, so the item
                // reads the counts on its own.
                item { CategoriesScreenStatus(lookUp, doubleCheck, isSort, app)(this) }
            }
            // Each row is keyed by its entry key, so keys must be unique within children; a
            // LazyColumn throws on duplicate keys. The keys keep scroll position on the same
            // branch when rows move.
            items(branches0.size, key = { index -> branches0[index].key }) { CategoryItemContent(branches0, header, select)(this, it) }
            // Closing item when there is neither a header nor any branch.
            if (branches0.isEmpty() && header.isEmpty()) {
                // This item is shown only when there is neither a header nor any branch.
                item { Text("No books yet.", Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}
