/*
 * A single-line text field that writes each edit into the shared name state, which the confirm
 * button reads to decide whether it is enabled.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CollectionsNameField(name: MutableState<String>) = OutlinedTextField(
    value = name.value,
    onValueChange = { name.value = it },
    singleLine = true,
    placeholder = { Text("Collection name") },
)
