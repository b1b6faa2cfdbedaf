/*
 * Draws a one-line, ellipsized heading for a group of identical books from its first book: the
 * title, then the author after a dot separator.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Book

internal class ExactGroupRow(private val group: List<Book>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // The group must be non-empty, because its first book speaks for the whole group.
        val title = this.group[0].title
        val author: String = this.group[0].author
        // The author part is left out when the book has no author
        val text = buildString {
            append(title)
            if (author.isNotBlank()) {
                append("  ·  " + author)
            }
        }
        // Title "Emma" with author "Austen" shows "Emma  ·  Austen", while a blank author shows
        // just "Emma".
        Text(
            text = text,
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
