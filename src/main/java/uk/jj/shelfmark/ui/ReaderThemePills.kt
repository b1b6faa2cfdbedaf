package uk.jj.shelfmark.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Prefs

/** The reading theme used while the phone is in light mode. */
@Composable
internal fun LightModePills(prefs: Prefs) = ThemePills(prefs, "themeLight") { prefs.themeLight }

/** The reading theme used while the phone is in dark mode. */
@Composable
internal fun DarkModePills(prefs: Prefs) = ThemePills(prefs, "themeDark") { prefs.themeDark }

/** One pill per theme (the built-in ones, then Custom), each with a swatch of its page colour. */
@Composable
private fun ThemePills(prefs: Prefs, key: String, chosen: () -> String) {
    prefs.version.collectAsState().value
    val current = chosen()
    for (theme in prefs.allThemes()) {
        val page = runCatching { Color(android.graphics.Color.parseColor(theme.bg)) }.getOrDefault(Color.White)
        FilterChip(
            selected = theme.name == current,
            onClick = { prefs[key] = theme.name },
            label = { Text(theme.name) },
            leadingIcon = {
                Box(Modifier.size(14.dp).background(page, CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
            },
        )
    }
}
