package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Annotation

/** Annotation editor content: the quoted text (up to 160 characters) above an editable text field. */
class NoteEditorContent(
    private val annotation: Annotation,
    private val noteText: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows at most the first 160 characters. Shorter text appears whole, and nothing
            // marks a quote that was cut.
            Text(
                text = "“${annotation.text.take(160)}”",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each edit goes straight into noteText, so the holder of that state always reads
            // the latest text and the field redraws from it.
            OutlinedTextField(
                value = noteText.value,
                onValueChange = { noteText.value = it },
                placeholder = NoteEditorLabels.annotationPlaceholder,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .heightIn(min = 110.dp),
            )
        }
    }
}
