/*
 * Shows one filter chip per font, built-in FONTS first and then the custom names, each selected
 * when it equals prefs.fontFamily. Tapping a chip stores that font under "fontFamily" and then has
 * the activity restyle. A custom name equal to a built-in one gives two chips that are selected
 * together.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.FONTS

internal class FontPillRow(
    private val custom: List<String>,
    private val prefs: Prefs,
    private val activity: ReaderActivity
) {
    @Composable
    operator fun invoke(pillRow: RowScope) {
        val list = FONTS + custom
        list.forEach { font ->
            val selected = prefs.fontFamily == font
            // The click lambda is remembered per chip, so recomposition reuses it until prefs,
            // font or activity changes.
            val onClick = remember(prefs, font, activity) { {
                prefs["fontFamily"] = font; activity.applyStyle()
            } }
            FilterChip(
                selected = selected, onClick = onClick, label = {
                    Text(
                        when (font) {
                            "sans-serif" -> "Sans"; "serif" -> "Serif"; "monospace" -> "Mono"; else -> font
                        }
                    )
                })
        }
    }
}
