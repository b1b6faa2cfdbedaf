/*
 * Builds the picker's "Done" button, which joins the chosen main category and the typed sub path
 * into one string and passes it to onPick.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CategoryPickerButton(
    onPick: (String) -> Unit,
    main: MutableState<String?>,
    sub: MutableState<String>,
) {
    // Keyed only on onPick, but main and sub are read at click time, so the latest values are
    // used.
    val onClick = remember(onPick) {
        {
            // Main category followed by at most three non-blank sub levels
            val category = main.value!!
            // Example: main "Books" with sub " a//b /c/d" gives parts a, b, c and d, and the
            // result is "Books / a / b / c".
            val parts = sub.value.split("/").map { it.trim() }.filter { it.isNotEmpty() }
            onPick((listOf(category) + parts.take(3)).joinToString(" / "))
        }
    }
    TextButton(
        onClick = onClick,
        enabled = main.value != null,
        content = { Text("Done") },
    )
}
