/*
 * Draws the Cancel button of the Drive folder picker. GoogleDriveScreen shows the picker only
 * while the shared pickFolder state is true, so clearing it closes the dialog.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text

internal class GoogleScreenCancelButton(private val pickFolder: MutableState<Boolean>) {

    @Composable
    fun Content() {
        // Setting pickFolder to false is this button's only effect.
        TextButton(
            onClick = {
                pickFolder.value = false
            },
            content = { Text("Cancel") }
        )
    }
}
