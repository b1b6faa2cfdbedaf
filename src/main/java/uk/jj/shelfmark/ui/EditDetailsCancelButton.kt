package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Cancel for the details-edit form — leaves edit mode without saving. */
@Composable
fun EditDetailsCancelButton(editDetails: MutableState<Boolean>) {
    // Only the edit flag changes; the typed values remain in their states.
    TextButton(onClick = { editDetails.value = false }) {
        Text("Cancel")
    }
}
