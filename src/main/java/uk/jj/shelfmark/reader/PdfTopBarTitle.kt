/*
 * Shows a two-line top-bar title: the book title, cut to one line with an ellipsis, above a page
 * counter read from the page state, so it updates as the page changes.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import uk.jj.shelfmark.data.Book

@Composable
fun PdfTopBarTitle(
    book: Book,
    ratios: List<Float>,
    page: State<Int>,
) {
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(book.title, overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = MaterialTheme.typography.titleMedium)
        // page is zero-based and ratios.size serves as the page total, so index 4 with 11 ratios
        // shows "Page 5 of 11".
        Text("Page ${page.value + 1} of ${ratios.size}",
            style = MaterialTheme.typography.bodySmall)
    }
}
