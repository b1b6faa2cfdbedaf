/*
 * Shows four stacked outlined text fields for a book's metadata. Each field reads from and writes
 * straight back to a MutableState owned by the caller, so the caller keeps the form data and a
 * later save step can read those same states. Only the index field runs its input through
 * filterIndex before storing it.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The metadata form (title, author, series, index) of the details sheet. */
@Composable
fun BookDetailFields(
    title: MutableState<String>,
    author: MutableState<String>,
    series: MutableState<String>,
    index: MutableState<String>,
) {
    Column {
        // The title field does not set singleLine, so a long title can wrap onto several lines,
        // unlike the other three fields.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = { Text("Title") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Each field after the first gets 8.dp of top padding to space it from the field above.
        OutlinedTextField(
            value = author.value,
            onValueChange = { author.value = it },
            label = { Text("Author") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        OutlinedTextField(
            value = series.value,
            onValueChange = { series.value = it },
            label = { Text("Series") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // The filtering happens before the state is set, so rejected characters never appear in
        // the box. For example, typing "2a.5b" stores "2.5", and "12.345" is cut to "12.34".
        OutlinedTextField(
            value = index.value,
            onValueChange = { index.value = filterIndex(it) },
            label = { Text("Index in series") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}

// Keep the index box numeric — only digits and dots, at most five characters.
private fun filterIndex(text: String): String =
    text.filter { it.isDigit() || it == '.' }.take(5)
