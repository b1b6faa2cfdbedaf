/*
 * Supplies the label for the folder picker button, wording it by whether the chosen list is empty
 * or already holds a folder.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChooseFolderLabel(private val chosen: List<Pair<String, String>>) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(
                            if (chosen.isEmpty()) "Choose a folder" else "Add another folder",
                        )
    }
}
