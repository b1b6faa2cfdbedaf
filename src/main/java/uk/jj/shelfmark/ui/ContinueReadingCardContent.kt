/*
 * Lays out a book card's body as a row: a 92dp-wide cover on the left, and on the right a column
 * with a fixed label, the title, the author when present, a progress bar and a percent-read line.
 * Both the bar and the percentage come from book.progress, which is treated as a fraction, so 0.5
 * fills half the bar and shows "50% read".
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import uk.jj.shelfmark.data.Book

/**
 * Inner content of the continue-reading card: cover, title, author and reading progress.
 */
internal class ContinueReadingCardContent(
    private val book: Book,
) {

    @Composable
    fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Cover thumbnail
            Cover(book.title, book.author, book.cover, Modifier.width(92.dp))

            // weight(1f) gives the column all the width left after the cover and padding, so long
            // titles wrap instead of widening the row.
            Column(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Continue reading",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = book.title,
                    modifier = Modifier.padding(top = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A blank author, empty or whitespace only, adds no line, so no empty gap sits
                // above the progress bar.
                if (book.author.isNotBlank()) {
                    Text(
                        text = book.author,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // progressOf returns book.progress unchanged, so the bar and the percentage text
                // below show the same value.
                LinearProgressIndicator(
                    progress = { progressOf(book) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                )
                // The fraction is scaled and then rounded to the nearest whole number. For
                // example, 0.456 becomes 45.6 and shows "46% read".
                Text(
                    text = "${(book.progress * 100).roundToInt()}% read",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    companion object {
        private fun progressOf(book: Book) = book.progress
    }
}
