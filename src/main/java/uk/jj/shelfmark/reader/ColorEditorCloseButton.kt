/*
 * Renders a Done text button that closes the color editor by setting editColors to false on the
 * activity's shared st state.
 */
package uk.jj.shelfmark.reader

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ColorEditorCloseButton(private val activity: ReaderActivity) {
    @Composable
    operator fun invoke() {
        TextButton({ activity.st.editColors = false }) {
            Text("Done")
        }
    }
}
