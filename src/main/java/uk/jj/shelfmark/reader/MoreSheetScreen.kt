/*
 * Lays out the More sheet's screen switches. Neither switch calls a changed callback; the rotation
 * switch calls the activity directly instead.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.ui.SwitchRow

/** More sheet group: stay awake, and portrait lock. */
@Composable
internal fun ColumnScope.MoreSheetScreen(
    prefs: Prefs,
    activity: ReaderActivity,
) {
    SwitchRow(
        "Keep the screen awake while reading",
        "Lets the screen sleep again after 10 minutes without a page turn.",
        prefs.keepAwake,
    ) { setKeepAwake(prefs, it) }
    SwitchRow("Lock the reader to portrait", null, prefs.lockRotation) { setLockRotation(prefs, activity, it) }
}

private fun setKeepAwake(prefs: Prefs, v: Boolean) {
    prefs.set("keepAwake", v)
}

/**
 * The new value is stored before applyRotation runs, so any read of prefs inside that call sees
 * the updated setting.
 */
private fun setLockRotation(prefs: Prefs, activity: ReaderActivity, v: Boolean) {
    prefs.set("lockRotation", v)
    activity.applyRotation()
}
