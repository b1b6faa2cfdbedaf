/*
 * Lays out the More sheet's footer switches, each reading its value from prefs and writing changes
 * back under a string key. The progress, chapter and clock setters call changed after writing, but
 * the screen-pages setter writes without calling it.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.ui.SwitchRow

/** More sheet group: footer progress, page counting, chapter and clock. */
@Composable
internal fun ColumnScope.MoreSheetFooter(
    prefs: Prefs,
    changed: () -> Unit,
) {
    SwitchRow("Progress and page number", null, prefs.footProgress) { setFootProgress(prefs, changed, it) }
    SwitchRow(
        "Count one page per screen",
        "Off: fixed-size pages that are the same at any text size.",
        prefs.screenPages,
    ) { setScreenPages(prefs, it) }
    SwitchRow("Chapter and time left", null, prefs.footChapter) { setFootChapter(prefs, changed, it) }
    SwitchRow("Clock and battery", null, prefs.footClock) { setFootClock(prefs, changed, it) }
}

private fun setFootProgress(prefs: Prefs, changed: () -> Unit, v: Boolean) {
    prefs.set("footProgress", v)
    changed()
}

/**
 * Unlike the other three setters, this one does not call changed, so the caller gets no signal
 * when page counting switches.
 */
private fun setScreenPages(prefs: Prefs, v: Boolean) {
    prefs.set("screenPages", v)
}

private fun setFootChapter(prefs: Prefs, changed: () -> Unit, v: Boolean) {
    prefs.set("footChapter", v)
    changed()
}

private fun setFootClock(prefs: Prefs, changed: () -> Unit, v: Boolean) {
    prefs.set("footClock", v)
    changed()
}
