/*
 * Shows a "Done" text button that ends collection picking by setting the caller's shared
 * pickCollections flag to false.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CancelPickCollectionsButton(
    pickCollections: MutableState<Boolean>,
) {
    TextButton(onClick = { pickCollections.value = false }) {
        Text("Done")
    }
}
