/*
 * Shows a row with progress reported from another device, a Jump button that calls activity.goTo
 * with book.cfi when it is set, and a dismiss button; both buttons clear state.remote.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import uk.jj.shelfmark.data.Book

@Composable
internal fun ReadProgressRow(book: Book, activity: ReaderActivity, state: ReaderState) {
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Progress is a fraction, so 0.734 shows as 73%. Because the weight does not fill, the
        // text takes only the space the buttons leave, and the buttons stay in view.
        Text(
            "Read to ${(book.progress * 100).roundToInt()}% on another device",
            modifier = Modifier.weight(1f, fill = false),
        )
        // When cfi is null, Jump only clears state.remote.
        TextButton(
            onClick = {
                book.cfi?.let { activity.goTo(it) }
                state.remote = null
            },
        ) { Text("Jump", color = Amber) }
        IconButton(onClick = { state.remote = null }) {
            Icon(Icons.Outlined.Close, contentDescription = "Dismiss", tint = Muted)
        }
    }
}
