/*
 * Top-bar back button whose tap calls finish() on the given reader activity.
 */
package uk.jj.shelfmark.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun PdfBackButton(activity: PdfFastActivity) {
    IconButton(onClick = { activity.finish() }) {
        // "Back" is the icon's content description, read by screen readers.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
