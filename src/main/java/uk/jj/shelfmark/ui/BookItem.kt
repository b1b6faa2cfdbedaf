/*
 * Wraps one book in a full-width, padded, clickable card for a lazy list. A click passes the
 * stored context, the coroutine scope and the book's id to Actions.open through the companion's
 * openBook. The card's body is drawn by ContinueReadingCardContent.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Book

/**
 * Continue-reading card that opens the book when clicked.
 */
internal class BookItem(
    private val context: Context,
    private val scope: CoroutineScope,
    private val book: Book,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickable { openBook(context, scope, book) },
        ) {
            // The Card's ColumnScope receiver is passed on, so the content builds its Row inside
            // the card.
            ContinueReadingCardContent(book).invoke(this)
        }
    }

    companion object {
        private fun openBook(context: Context, scope: CoroutineScope, book: Book) {
            Actions.open(context, scope, book.id)
        }
    }
}
