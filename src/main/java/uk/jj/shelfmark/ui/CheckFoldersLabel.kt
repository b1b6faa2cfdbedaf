/*
 * Supplies the label for the folder-check button as a composable, reading the shared drive state
 * so it says "Checking…" while a check is running.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import uk.jj.shelfmark.drive.DriveState

internal class CheckFoldersLabel(private val drive: State<DriveState>) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        // Reading drive.value inside composition makes Compose redraw this label when the drive
        // state changes.
        Text(
            if (drive.value.running) "Checking…" else "Check folders for new books",
                )
    }
}
