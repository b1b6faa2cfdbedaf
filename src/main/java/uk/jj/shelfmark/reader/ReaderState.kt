/*
 * Holds the observable state of one reader session as Compose snapshot state, so composables that
 * read a field recompose when that field is assigned. It has no methods, and callers read and
 * write the fields directly. annotations and searchHits are list states whose contents are changed
 * in place while the list reference stays the same.
 */
package uk.jj.shelfmark.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.themeByName

/** Reader session state. */
internal class ReaderState {
    var book by mutableStateOf<Book?>(null)
    var opened by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var errorDetail by mutableStateOf("")
    var bars by mutableStateOf(false)
    /**
     * Starts as a default Loc until a position is assigned.
     */
    var loc by mutableStateOf(Loc())
    var toc by mutableStateOf(listOf<TocItem>())
    var fixed by mutableStateOf(false)
    var pdf by mutableStateOf(false)
    var selection by mutableStateOf<Selection?>(null)
    var activeAnnotation by mutableStateOf<Annotation?>(null)
    var noteEditor by mutableStateOf<Annotation?>(null)
    var sheet by mutableStateOf(Sheet.None)
    /**
     * A val, so callers add and remove items instead of replacing the list.
     */
    val annotations = mutableStateListOf<Annotation>()
    var searchQuery by mutableStateOf("")
    val searchHits = mutableStateListOf<SearchHit>()
    var searching by mutableStateOf(false)
    var searchProgress by mutableStateOf(0f)
    var tts by mutableStateOf(false)
    var ttsPlaying by mutableStateOf(false)
    var remote by mutableStateOf<Book?>(null)
    /**
     * Starts with the theme that themeByName returns for "White".
     */
    var theme by mutableStateOf(themeByName("White"))
    var clock by mutableStateOf("")
    var battery by mutableStateOf(0)
    var styleTick by mutableStateOf(0)

    // Auto page-turn.
    var auto by mutableStateOf(false)
    var autoPaused by mutableStateOf(false) // holds auto page-turns

    var editColors by mutableStateOf(false)
    // The floating tools bar, opened from the top bar's "Reading tools".
    var showTools by mutableStateOf(false)
    // The in-screen toast and dialog that ReaderSheets draws.
    var toast by mutableStateOf<String?>(null)
    var dialog by mutableStateOf<ReaderDialog?>(null)
}
