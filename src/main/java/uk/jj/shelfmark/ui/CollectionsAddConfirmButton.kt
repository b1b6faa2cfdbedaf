/*
 * Confirms the add dialog and is enabled only while the shared name is non-blank; a tap hides the
 * dialog, then creates the collection.
 */
package uk.jj.shelfmark.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the add dialog and creates the collection in the background.
@Composable
internal fun CollectionsAddConfirmButton(name: MutableState<String>, adding: MutableState<Boolean>, scope: CoroutineScope, context: Context) = TextButton({
    // name.value is read inside the coroutine, so the collection is created with the value the
    // name holds when the coroutine runs.
    adding.value = false; scope.launch { Actions.newCollection(context, name.value) }
}, enabled = name.value.isNotBlank()) { Text("Add") }
