/*
 * Fills the stats screen's scaffold body by passing the current dashboard to StatsContent and
 * routing its callbacks into the caller's state holders and Prefs.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.stats.Dashboard
import uk.jj.shelfmark.stats.Period

@Composable
internal fun StatsScreenScaffoldContent(pad: PaddingValues, dashState: State<Dashboard?>, periodState: MutableState<Period>, prefs: Prefs, versionState: State<Int>, askGoalState: MutableState<Boolean>, askYearState: MutableState<Boolean>) {
    val d = dashState.value
    // Nothing is drawn while the dashboard is null. Reading versionState makes this recompose
    // whenever it changes, so prefs.goalOn is read again; a negative version shows the goal as on.
    // Only the scaffold's top padding is applied.
    if (d != null) StatsContent(d, { p ->
      periodState.value = p
    }, if (versionState.value >= 0) prefs.goalOn else true, { v ->
      prefs.set("goalOn", v)
    }, {
      askGoalState.value = true
    }, {
      askYearState.value = true
    }, Modifier.padding(top = pad.calculateTopPadding()))
}
