package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.lookup.Shelves

/**
 * Header item above the list: a breadcrumb of where the reader is,
 * then the "everything here" row.
 */
internal class CategoriesScreenHeader(
    private val here: String,
    private val at: List<String>,
    private val total: Int,
    private val go: (String) -> Unit,
    private val prefix: String,
) {
    /**
     * at must not be empty, since the click lambda calls at.last().
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Text(
            here,
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A one-segment path names its shelf in the label; deeper paths get a generic label.
        val everything =
            if (at.size == 1) "All ${at[0]} books"
            else "All books in this category"
        // The click lambda is kept across recompositions and rebuilt only when go, prefix or at
        // changes.
        CategoryRow(
            // Opens the books on the shelf named by the last path segment.
            everything,
            total,
            false,
            remember(
                go,
                prefix,
                at,
            ) { { go(Routes.books("shelf", prefix, Shelves.british(at.last()))) } },
        )
        HorizontalDivider()
    }
}
