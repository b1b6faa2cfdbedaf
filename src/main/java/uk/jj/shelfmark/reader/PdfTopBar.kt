/*
 * Builds the Material 3 top app bar for the fast PDF reader. The title and back button come from
 * helper composables. A bookmark action saves the current page on a background coroutine. An
 * overflow menu either raises a go-to-page prompt or switches the book to reflowed reading. Menu
 * visibility and the prompt flag are MutableState values owned by the caller, so this class only
 * flips them, and whatever reads askPage decides what to show.
 */
package uk.jj.shelfmark.reader

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.Book

internal class PdfTopBar(
    private val book: Book,
    private val ratios: List<Float>,
    private val page: State<Int>,
    private val activity: PdfFastActivity,
    private val menu: MutableState<Boolean>,
    private val askPage: MutableState<Boolean>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(): Unit {
        TopAppBar(
            title = { PdfTopBarTitle(book, ratios, page) },
            navigationIcon = { PdfBackButton(activity) },
            actions = {
                IconButton(
                    onClick = {
                        val createdAt = System.currentTimeMillis()
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            // createdAt is read on the click before launching, so the bookmark's
                            // time is the tap time rather than whenever the IO work starts. The
                            // toast that follows is shown right away without waiting for this
                            // write.
                            PdfAddBookmark(activity, book, ratios, createdAt, page).invoke()
                        }
                        Toast.makeText(activity, "Bookmark added", Toast.LENGTH_SHORT).show()
                    },
                ) { Icon(Icons.Default.BookmarkAdd, contentDescription = "Bookmark") }
                Box(contentAlignment = Alignment.TopStart) {
                    // This only sets menu to true. The DropdownMenu below reads the same state,
                    // and both dismissing it and clicking either item set it back to false.
                    IconButton(onClick = { menu.value = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Menu")
                    }
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = { menu.value = false },
                    ) {
                        // Closes the menu and sets askPage; the prompt itself is drawn by the code
                        // that owns that state.
                        DropdownMenuItem(
                            text = { Text("Go to page…") },
                            onClick = {
                                menu.value = false
                                askPage.value = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Reflow text") },
                            onClick = {
                                menu.value = false
                                activity.lifecycleScope.launch {
                                    // Turn off the fast PDF mode for this book before reopening it in the reader.
                                    withContext(Dispatchers.IO) {
                                        // If no book is found for this id, nothing is updated, yet
                                        // ReaderActivity is still started with the same id.
                                        activity.db.books().byId(book.id)?.let {
                                            activity.db.books().update(it.copy(pdfFast = false))
                                        }
                                    }
                                    // withContext suspends until the database update is done, so
                                    // ReaderActivity is only started after pdfFast has been
                                    // written as false.
                                    activity.startActivity(
                                        Intent(activity, ReaderActivity::class.java)
                                            .putExtra("bookId", book.id),
                                    )
                                    // Ends this activity, so Back from the reader does not return
                                    // to the fast PDF view.
                                    activity.finish()
                                }
                            },
                        )
                    }
                }
            },
        )
    }
}
