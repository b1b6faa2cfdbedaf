/*
 * Draws one row of a notes list for the entry at a given index. The row shows a colour strip or a
 * bookmark icon, then the text, an optional note, and a chapter and progress line, with a delete
 * button at the end. The class keeps the entry list together with the scope, context and database.
 * The row's tap and delete handlers are built from these on each composition.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.AnnotationWithBook
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.HIGHLIGHT_COLORS
import kotlin.math.roundToInt

internal class NotesItemContent(
    private val items: List<AnnotationWithBook>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val db: AppDb,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so a lazy list item lambda can call an
     * instance directly with an index; the index must lie within `items` or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val ann = item.a
        // Takes the first colour pair whose key equals the annotation's colour and keeps its
        // value. An unknown or absent colour gives null, so even a highlight then falls through to
        // the icon branch below.
        val colorLong = HIGHLIGHT_COLORS.find { it.first == ann.color }?.second

        // Tapping anywhere on the row runs the handler built from scope, context, annotation and
        // database. The right-side padding is small because the delete button adds its own touch
        // area.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenAnnotationAction(scope, context, ann, db))
                .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Highlights show a colour strip; bookmarks and uncoloured entries show an icon
            if (ann.kind != "bookmark" && colorLong != null) {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .width(5.dp)
                        .height(38.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(colorLong), RectangleShape)
                )
            } else {
                Icon(
                    Icons.Default.Bookmark,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }

            // weight(1f) gives the text column all the width left over, so the delete button stays
            // at the trailing edge however long the text is.
            Column(modifier = Modifier.weight(1f)) {
                // If the annotation text is blank, the chapter name is shown in its place.
                Text(
                    text = ann.text.ifBlank { ann.chapter },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodyMedium
                )
                if (ann.note.isNotBlank()) {
                    Text(
                        text = ann.note,
                        color = MaterialTheme.colorScheme.primary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 4,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The chapter is dropped when blank, but the percentage is never blank and always
                // appears. For example, chapter "Ch 3" with progress 0.374 gives "Ch 3  ·  37%",
                // while a blank chapter with 0.5 gives "50%".
                Text(
                    text = listOf(
                        ann.chapter,
                        "${(ann.progress * 100).roundToInt()}%"
                    ).filter { it.isNotBlank() }.joinToString("  ·  "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Delete uses its own handler built from the same scope, database, annotation and
            // context.
            IconButton(onClick = DeleteAnnotationAction(scope, db, ann, context)) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}
