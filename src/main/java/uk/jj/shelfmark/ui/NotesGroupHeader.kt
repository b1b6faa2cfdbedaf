/*
 * Renders a single-line, primary-coloured header for a group of annotations, using only the
 * group's first entry for the book's title and author.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.AnnotationWithBook

class NotesGroupHeader(
    private val items: List<AnnotationWithBook>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = (items.first().title ?: "Book no longer in library") + (items.first().author?.takeIf { it.isNotBlank() }?.let { "  ·  $it" } ?: ""),
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
