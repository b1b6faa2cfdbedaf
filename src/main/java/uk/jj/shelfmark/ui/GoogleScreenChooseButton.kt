/*
 * Passes the id and name of the open folder to googleScreenChoose, together with prefs, context
 * and the pickFolder flag.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.Prefs

// Hands the folder that is open (the top of the stack) to choose; disabled while still at the root.
@Composable
internal fun GoogleScreenChooseButton(
    prefs: Prefs, context: Context,
    stackState: MutableState<List<Pair<String, String>>>,
    pickFolder: MutableState<Boolean>
) {
    val choose = {
        googleScreenChoose(prefs, context, pickFolder,
            stackState.value.last().first, stackState.value.last().second)
    }
    // A stack of one holds only the root, so choosing is allowed only after opening at least one
    // folder, matching the label's wording.
    val canChoose = stackState.value.size > 1
    TextButton(onClick = choose, enabled = canChoose) {
        GoogleScreenChooseLabel(stackState)
    }
}
