package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeStatsLine(
    count: State<Int?>,
    finished: State<Int?>,
) {
    // A count or finished not yet computed reads as 0. With 12 and 3 this reads "12 books · 3
    // finished this year".
    Text(
        "${count.value ?: 0} books  \u00b7  ${finished.value ?: 0} finished this year",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
