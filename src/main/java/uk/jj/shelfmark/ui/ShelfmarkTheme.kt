package uk.jj.shelfmark.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Material colours for Compose screens; the reader passes its reading theme's [dark]. */
@Composable
fun ShelfmarkTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
