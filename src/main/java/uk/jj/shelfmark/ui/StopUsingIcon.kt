/*
 * Draws a close icon whose accessibility description names the given item, so screen readers
 * announce "Stop using" followed by that name.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class StopUsingIcon(private val name: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                        Icon(Icons.Filled.Close, "Stop using $name")
                    }
}
