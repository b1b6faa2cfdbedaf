/*
 * Top bar add icon button that raises the shared adding flag when clicked.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Top bar action that starts adding a collection.
 */
@Composable
internal fun RowScope.CollectionsAddButton(
    adding: MutableState<Boolean>,
) {
    // Repeated clicks only set true again; the string is the icon's content description.
    IconButton(onClick = { adding.value = true }) { Icon(Icons.Default.Add, "New collection") }
}
