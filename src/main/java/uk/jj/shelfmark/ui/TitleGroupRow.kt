/*
 * Draws a one-line, ellipsized heading for a group of books sharing a title, taken from the first
 * book, which must exist.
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

internal class TitleGroupRow(private val group: List<Book>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Title and author are always joined by the separator, so a blank author leaves "Emma  ·
        // " on screen.
        Text(
            text = this.group[0].title + "  ·  " + this.group[0].author,
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
