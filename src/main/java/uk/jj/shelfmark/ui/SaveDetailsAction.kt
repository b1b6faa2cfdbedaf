package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.Book

/** Persists the details form: trims each field and parses the index box (null when it is not a number). */
suspend fun saveDetailsAction(
    context: Context,
    book: Book,
    title: MutableState<String>,
    author: MutableState<String>,
    series: MutableState<String>,
    index: MutableState<String>,
) {
    // An empty index box saves null, which clears the index; "2.5" saves 2.5.
    Actions.setDetails(
        context,
        book.id,
        title.value.trim(),
        author.value.trim(),
        series.value.trim(),
        index.value.toDoubleOrNull(),
    )
}
