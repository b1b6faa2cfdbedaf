/*
 * Shows a button that closes the note editor by clearing the state's noteEditor.
 */
package uk.jj.shelfmark.reader

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CancelNoteButton(private val state: ReaderState) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered per state object, keeping one instance across recompositions.
        TextButton(
            onClick = remember(state) {
                { state.noteEditor = null }
            },
            content = NoteEditorLabels.closeEditorButtonContent,
        )
    }
}
