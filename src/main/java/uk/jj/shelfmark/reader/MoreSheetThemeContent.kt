/*
 * Draws the theme section of the sheet. At the top is a tappable row with a small round preview of
 * the custom page and text colours. Below it are two rows of coloured pills that pick the theme
 * for light mode and for dark mode. Tapping the custom row only sets readerState.editColors to
 * true, and opening the colour editor depends on that flag. Each pill saves its theme's name under
 * "themeLight" or "themeDark" and then calls activity.applySystemBars.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.ui.PillFlow

internal class MoreSheetThemeContent(
    private val prefs: Prefs,
    private val readerState: ReaderState,
    private val activity: ReaderActivity,
) : @Composable (ColumnScope) -> Unit {
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        // The custom theme is read once for each composition, and its bg and fg values are only
        // used to colour the preview circle.
        val theme = prefs.customTheme()
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable(onClick = {readerState.editColors = true}).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(hex(theme.bg)).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("Aa", color = hex(theme.fg)) }
            // weight(1f) lets the text column take the leftover width, which pushes the edit icon
            // to the row's right end.
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Text("Custom theme")
                Text("Pick your own page and text colour", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(Icons.Filled.Edit, contentDescription = "Change")
        }
        Hint("The page follows the phone's light or dark mode. Choose the theme used for each.")
        Label("In light mode")
        PillFlow {
            // A pill shows as selected only when its name matches the stored themeLight string. If
            // the stored value matches no LIGHT theme, no pill is highlighted.
            Theme.LIGHT.forEach { t ->
                PillChipColoured(
                    selected = prefs.themeLight == t.name,
                    bg = hex(t.bg), fg = hex(t.fg),
                    onClick = {
                        prefs.set("themeLight", t.name)
                        activity.applySystemBars()
                    },
                ) { Text(t.label) }
            }
        }
        Label("In dark mode")
        PillFlow {
            // Dark mode uses its own key, themeDark, so picking a theme here leaves the light mode
            // choice unchanged.
            Theme.DARK.forEach { t ->
                PillChipColoured(
                    selected = prefs.themeDark == t.name,
                    bg = hex(t.bg), fg = hex(t.fg),
                    onClick = {
                        prefs.set("themeDark", t.name)
                        activity.applySystemBars()
                    },
                ) { Text(t.label) }
            }
        }
    }
}
