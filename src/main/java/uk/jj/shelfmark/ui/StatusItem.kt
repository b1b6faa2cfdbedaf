/*
 * Renders one lazy-list row that signals ongoing work: a small spinner beside the status text,
 * left-aligned and vertically centred, with no click handling. The text is limited to one line and
 * ends in an ellipsis when it is too long, so the row keeps its single-line height whatever the
 * status string holds.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shows a small circular indicator alongside a single-line [status] string.
 */
internal class StatusItem(
    private val status: String,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no progress argument the indicator spins continuously. A 14dp size with a 2dp
            // stroke keeps it close to the height of the small text.
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Text(
                text = status,
                modifier = Modifier.padding(start = 10.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
