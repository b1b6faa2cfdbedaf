/*
 * Shows a save button that hands the annotation and the editor's current text to the activity's
 * saveNote.
 */
package uk.jj.shelfmark.reader

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import uk.jj.shelfmark.data.Annotation

/** Button that saves the edited note text to the annotation. */
internal class SaveNoteButton(
    private val activity: ReaderActivity,
    private val annotation: Annotation,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading text.value at click time lets the remembered callback send the latest text
        // without being rebuilt on each keystroke.
        remember(activity, annotation, text) {
            { activity.saveNote(annotation, text.value) }
        }.let {
            TextButton(onClick = it, content = NoteEditorLabels.saveNoteButtonContent)
        }
    }
}
