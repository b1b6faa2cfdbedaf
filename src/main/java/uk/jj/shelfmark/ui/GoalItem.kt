package uk.jj.shelfmark.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import uk.jj.shelfmark.data.Prefs

/**
 * Goal card item; clicking it navigates to the stats screen.
 */
internal class GoalItem(
    private val prefs: Prefs,
    private val go: (String) -> Unit,
    private val version: State<Int>,
    private val finished: State<Int>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading both State values here makes this item recompose whenever version or finished
        // changes.
        GoalCard(prefs, version.value, finished.value) { go("stats") }
    }
}
