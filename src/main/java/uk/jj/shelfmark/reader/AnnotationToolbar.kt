/*
 * Shows one annotation's controls: a dot per highlight color that recolors it, a note button, copy
 * and delete. Taps either call ReaderActivity or set ReaderState fields that drive the reader UI.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.HIGHLIGHT_COLORS

/** Toolbar for an annotation: color dots, note, copy and delete. */
@Composable
internal fun RowScope.AnnotationToolbar(
    annotation: Annotation,
    state: ReaderState,
    activity: ReaderActivity,
) {
    for ((name, argb) in HIGHLIGHT_COLORS) {
        val c = Color(argb)
        // The dot counts as selected when the stored color name matches, not the ARGB value.
        val selected = annotation.color == name
        ColorDot(c, selected) { activity.recolor(annotation, name) }
    }
    // A whitespace-only note counts as empty, so the label reads "Note".
    Tool(Icons.Outlined.EditNote, if (annotation.note.isBlank()) "Note" else "Edit note") {
        state.noteEditor = annotation
    }
    Tool(Icons.Outlined.ContentCopy, "Copy") {
        activity.copy(annotation.text)
        // Copying also clears the active annotation.
        state.activeAnnotation = null
    }
    Tool(Icons.Outlined.Delete, "Delete") { activity.deleteAnnotation(annotation) }
}
