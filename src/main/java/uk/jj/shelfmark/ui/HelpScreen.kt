/*
 * Shows a fixed help page. Each title and text pair in HELP becomes a section heading followed by
 * its paragraph, in list order, inside one scrolling column under the shared top bar. Nothing is
 * read from settings or the database, so adding a topic only needs a new pair in HELP.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What each part of the app does, in the words its screens use. */
private val HELP = listOf(
    "Books" to "Shelfmark can find every ebook on the phone by itself. Android asks you to switch on " +
        "\"Allow access to manage all files\" for that. Shelfmark only reads book files and never changes " +
        "or moves them. Or use + (top right) to pick individual books, including from Google Drive.",
    "Home" to "Continue reading, the books in progress, the next book in each series you are reading, " +
        "what was added lately, and today's reading goal.",
    "Library" to "Every book, with search, filter chips, sort and a grid or list view. " +
        "Tap a book to read it; long-press it for its details.",
    "Categories" to "Each book needs one or two small internet lookups. Shelfmark asks the book catalogues " +
        "where it belongs and files it on a shelf. A double-check asks a second catalogue about a book the " +
        "first one could not place well. You can pick a book's category yourself in its details.",
    "Google Drive" to "You choose the folders. Ebooks inside them appear in the library with a cloud icon; tap one to " +
        "download and read it. Nothing else in your Drive is read.",
    "Sync" to "Position, bookmarks, highlights, notes, collections, favourites, finished/to-read and category " +
        "changes. Stored in a small hidden file in your Drive. Turn this on with the same Google account on each " +
        "device. Syncing happens when you close a book, when the app opens, and about once an hour.",
    "More" to "Authors, series, collections, reading stats, notes & highlights, duplicates, hidden books and settings.",
)

/**
 * onBack is only handed to the top bar, and the only state the screen keeps is its scroll
 * position.
 */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // The Scaffold's padding is applied before verticalScroll so the text starts below the top
    // bar. The 16dp bottom padding comes after it, inside the scrolled content, so it leaves space
    // after the last paragraph.
    Scaffold(topBar = { Top("Help", onBack) }) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            for ((title, text) in HELP) {
                SectionTitle(title)
                // Only the body is indented here; this loop gives the heading no padding of its
                // own.
                Text(text, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
