/*
 * Draws one lazy-list item as a full-width card with 16dp padding on every side, filled with
 * HomeCardContent built from the stored context.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-width home screen [Card] holding [HomeCardContent].
 */
internal class HomeCardItem(
    private val context: Context,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            // HomeCardContent is called in the Card's content slot, so it lays out inside the
            // card's column.
            HomeCardContent(context)
        }
    }
}
