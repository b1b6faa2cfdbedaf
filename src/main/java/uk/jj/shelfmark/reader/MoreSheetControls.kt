/*
 * Lays out the More sheet's controls for tap zones, volume keys, headset buttons and the edge
 * brightness slide. Each control reads its current value from prefs and writes changes back
 * through a private setter under a string key. Only the tap-layout setter also calls changed, so
 * the caller hears about that change alone.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.ui.SwitchRow

/** More sheet group: where to tap, volume keys, media buttons, brightness slide. */
@Composable
internal fun ColumnScope.MoreSheetControls(
    prefs: Prefs,
    changed: () -> Unit,
) {
    Label("Where to tap")
    TapLayoutPicker(prefs.tapLayout) { setTapLayout(prefs, changed, it) }
    // Any layout value other than the three named ones gets the default text. For example,
    // "updown" shows "The bottom of the page goes forward and the top goes back. The middle shows
    // the menus."
    Hint(
        when (prefs.tapLayout) {
            "mirror" -> "Left goes forward and right goes back."
            "updown" -> "The bottom of the page goes forward and the top goes back."
            "forward" -> "Both sides go forward, for reading with one hand. Swipe to go back."
            else -> "Right goes forward and left goes back."
        } + " The middle shows the menus.",
    )
    SwitchRow(
        "Volume keys turn pages", null, prefs.volumeKeys,
    ) { setVolumeKeys(prefs, it) }
    SwitchRow(
        "Bluetooth and headset buttons turn pages",
        "Page-turn remotes, keyboards and the button on earphones.",
        prefs.btKeys,
    ) { setBtKeys(prefs, it) }
    SwitchRow(
        "Slide on the left edge for brightness",
        null,
        prefs.edgeBrightness,
    ) { setEdgeBrightness(prefs, it) }
}

private fun setTapLayout(prefs: Prefs, changed: () -> Unit, v: String) {
    prefs.set("tapLayout", v)
    changed()
}

private fun setVolumeKeys(prefs: Prefs, v: Boolean) {
    prefs.set("volumeKeys", v)
}

private fun setBtKeys(prefs: Prefs, v: Boolean) {
    prefs.set("btKeys", v)
}

private fun setEdgeBrightness(prefs: Prefs, v: Boolean) {
    prefs.set("edgeBrightness", v)
}
