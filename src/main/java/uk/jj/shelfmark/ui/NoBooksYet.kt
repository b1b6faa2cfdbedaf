/*
 * Builds a centred column of icon, title and hint as one lazy-list item; the LazyItemScope
 * receiver means it can only be called from inside lazy list item content.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Empty state shown when the library has no books. */
@Composable
internal fun LazyItemScope.NoBooksYet() {
    // Full width plus CenterHorizontally centres every child; 32dp padding on each side leaves the
    // content 64dp narrower than the item.
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative only: a null content description keeps screen readers from announcing it.
        Icon(
            Icons.Filled.LibraryBooks,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Top padding spaces each text below the previous element, 12dp here and then 6dp.
        Text(
            "No books yet",
            Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Copy ebooks onto the phone, tap + to pick some, or connect Google Drive under More.",
            Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
