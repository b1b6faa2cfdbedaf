package uk.jj.shelfmark.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's Material theme, light or dark as the system is. */
@Composable
fun AppTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)

/** One tab of the bottom bar. [route] is the graph route up to any "?" arguments. */
data class TopLevel(val route: String, val icon: ImageVector, val label: String)

val TopLevels = listOf(
    TopLevel("home", Icons.Filled.Home, "Home"),
    TopLevel("library", Icons.AutoMirrored.Filled.LibraryBooks, "Library"),
    TopLevel("cats", Icons.Filled.Category, "Categories"),
    TopLevel("more", Icons.Filled.MoreHoriz, "More"),
)
