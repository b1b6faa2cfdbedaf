/*
 * Draws a titled horizontal row of next-in-series books, each a 112 dp BookTile whose two
 * callbacks either open the book through Actions.open in the given scope or put its id into the
 * details state.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.BookLite

@Composable
internal fun LazyItemScope.HomeNextInSeries(
    next: State<List<BookLite>>,
    context: Context,
    scope: CoroutineScope,
    details: MutableState<Long?>,
) {
    SectionTitle("Next in series")
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
        content = {
            items(next.value, key = { book: BookLite -> book.id }) { b ->
                BookTile(
                    b,
                    Modifier.width(112.dp),
                    true,
                    { Actions.open(context, scope, b.id) },
                    { details.value = b.id },
                )
            }
        },
    )
}
