/*
 * Builds the toolbar row shown over a text selection in the reader: one colour dot per highlight
 * colour, then note, copy, define and translate tools, with search and read-aloud only where the
 * book allows them. Every tap hands the selection text or a highlight id to the activity.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import uk.jj.shelfmark.data.HIGHLIGHT_COLORS
import uk.jj.shelfmark.data.Prefs

internal class SelectionToolbarContent(
    private val activity: ReaderActivity,
    private val selection: Selection,
    private val state: ReaderState,
    private val prefs: Prefs,
) {
    @Composable
    operator fun RowScope.invoke() {
        HIGHLIGHT_COLORS.forEach { (id, color) ->
            ColorDot(Color(color)) { activity.highlightSelection(id) }
        }
        // Note always uses the yellow highlight id and asks for a note on it.
        Tool(Icons.Filled.EditNote, "Note") { activity.highlightSelection("yellow", andNote = true) }
        Tool(Icons.Filled.ContentCopy, "Copy") {
            activity.copy(selection.text)
            activity.clearSelection()
        }
        Tool(Icons.Filled.MenuBook, "Define") { activity.define(selection.text) }
        Tool(Icons.Filled.Translate, "Translate") {
            activity.translate(selection.text)
        }
        // Search appears for any non-PDF book, and for PDFs only when the pdfSearch pref is on.
        if (!state.pdf || prefs.pdfSearch) {
            Tool(Icons.Filled.Search, "Search") {
                // The term is taken first, at most 60 characters, because the selection is cleared
                // next.
                val term = selection.text.take(60)
                activity.clearSelection()
                state.sheet = Sheet.Search
                activity.search(term)
            }
        }
        // Read-aloud is hidden for fixed-layout books unless they are PDFs.
        if (!state.fixed || state.pdf) {
            Tool(Icons.Filled.VolumeUp, "Read") { activity.startTts(sentence = true) }
        }
    }
}
