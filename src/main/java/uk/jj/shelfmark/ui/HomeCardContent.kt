/*
 * Shows a home card that explains why full file access is needed, and sends the user to the
 * Android settings screen where they can grant it. The card's button passes its context to
 * openAllFilesAccessSettings. That function first asks for this app's own toggle and then for the
 * general list of apps. Both attempts catch any Throwable, so tapping the button never throws out
 * of the click handler.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Opens the app's "All files access" page, falling back to the general list of such apps.
internal fun openAllFilesAccessSettings(context: Context) {
    // The package: URI points at this app's own switch. If starting that activity throws, the
    // catch below falls back to the list without a package.
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
        )
    } catch (_: Throwable) {
        // Second and last attempt. A failure here is swallowed too, so the button then does
        // nothing visible.
        try {
            context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
        } catch (_: Throwable) { /* nowhere to send them — still fine */ }
    }
}

/**
 * Body of the home card that offers to let Shelfmark find the books on the phone.
 */
@Composable
internal fun ColumnScope.HomeCardContent(context: Context) {
    // The padding sits on this inner Column, so it applies inside the caller's ColumnScope.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Find the books on this phone", style = MaterialTheme.typography.titleMedium)
        Text(
            "Shelfmark can find every ebook on the phone by itself. Android asks you to switch on " +
                "\"Allow access to manage all files\" for that. Shelfmark only reads book files and " +
                "never changes or moves them.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 6.dp)
        )
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each tap starts a new settings request, and no result or state is kept here.
            Button(onClick = { openAllFilesAccessSettings(context) }) {
                Text("Allow access to the books")
            }
        }
        // Points to the + button for picking single books instead.
        Text(
            "Or use + (top right) to pick individual books, including from Google Drive.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
