/*
 * Builds the scrolling duplicates list: a warning banner, then exact-match groups and then
 * title-match groups, each drawn as a header row followed by one row per book. Every book row
 * receives the same scope, context and shared deleting state, so all rows write to one
 * pending-deletion slot. The "No duplicates found." message appears only when both group lists are
 * empty, and it follows the two section headers, which are always drawn.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Book

internal class DuplicatesScreenContent(
    val exactGroups: List<List<Book>>,
    val scope: CoroutineScope,
    val context: Context,
    val titleGroups: List<List<Book>>,
    val deleting: MutableState<Book?>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Only the top inset from the scaffold padding is applied; the bottom instead gets a fixed
        // 24dp content padding.
        LazyColumn(
            Modifier.padding(top = pad.calculateTopPadding()).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                Banner(
                    "Review these carefully. Nothing is hidden or deleted without you choosing to.",
                    padding = 12.dp,
                )
            }

            item { IdenticalFilesHeader(exactGroups)(this) }
            // Each group must be non-empty, because g.first() throws otherwise; header keys use
            // the group's md5 here and its first id for title groups.
            exactGroups.forEach { g ->
                item(key = "eh:" + g.first().md5) { ExactGroupRow(g)(this) }
                // The "e" and "t" prefixes keep keys unique, so a book listed in both sections
                // yields two distinct keys, such as e5 and t5.
                items(g.size, key = { "e" + g[it].id }) { DuplicateItemContent(g, scope, context, deleting)(this, it) }
            }

            item { TitleGroupsHeader(titleGroups)(this) }
            titleGroups.forEach { g ->
                item(key = "th:" + g.first().id) { TitleGroupRow(g)(this) }
                items(g.size, key = { "t" + g[it].id }) { DuplicateItemContent(g, scope, context, deleting)(this, it) }
            }

            if (exactGroups.isEmpty() && titleGroups.isEmpty()) {
                item {
                    Text(
                        "No duplicates found.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
    }
}
