/*
 * Draws the list row for items[index]: v[0] is the count shown, v[1] == 1 marks a row with
 * subcategories, and the click handler is a CategoriesScreenCategoryAction remembered against
 * every input it uses.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.jj.shelfmark.lookup.Shelves

internal class CategoryItemContent(
    private val items: List<Map.Entry<String, IntArray>>,
    private val at: List<String>,
    private val go: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val name = entry.key
        val v = entry.value
        // A row counts as unplaced only at the top level (empty path) and only for names outside
        // Shelves.GROUPS.
        val unplaced = at.isEmpty() && name !in Shelves.GROUPS
        // An empty name is shown as "Not sorted yet".
        val rowLabel = if (name.isEmpty()) "Not sorted yet" else Shelves.british(name)
        CategoryRow(
            rowLabel,
            v[0],
            v[1] == 1,
            remember(
                at,
                name,
                unplaced,
                go,
                rowLabel,
                v,
            ) { CategoriesScreenCategoryAction(at, name, unplaced, go, rowLabel, v) },
        )
    }
}
