/*
 * Labels the choose button by stack depth: a single entry means only the root is open, so it
 * prompts the user to open a folder.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.GoogleScreenChooseLabel(
    stackState: MutableState<List<Pair<String, String>>>
) {
    Text(if (stackState.value.size == 1) "Open a folder first" else "Use this folder")
}
