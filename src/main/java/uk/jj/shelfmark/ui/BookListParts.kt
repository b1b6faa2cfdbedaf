package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.BookLite

/** The book list's recheck icon, turned by [angle] degrees while a recheck runs. */
@Composable
internal fun RecheckIcon(angle: Float) =
    Icon(Icons.Filled.Refresh, "Check these again", Modifier.rotate(angle))

/** Shows the layout a tap switches to: a list while the grid is on, else a grid. */
@Composable
internal fun GridToggleIcon(grid: Boolean) =
    if (grid) Icon(Icons.AutoMirrored.Filled.ViewList, "Show as a list")
    else Icon(Icons.Filled.GridView, "Show as a grid")

/** A tick beside the sort in use. */
@Composable
internal fun SortItemLeadingIcon(sort: String, key: String) {
    if (sort == key) Icon(Icons.Filled.Check, "In use")
}

internal fun openBook(context: Context, scope: CoroutineScope, book: BookLite) =
    BookListOpenAction(context, scope, book)()

/** Long-press: the details sheet opens for this book. */
internal fun showDetails(book: BookLite, details: MutableState<BookLite?>) {
    details.value = book
}
