/*
 * Builds a scrollable menu screen of tappable rows, each of which hands a route string to the
 * caller's go callback when tapped. MoreScreen lays the rows out in four groups split by dividers,
 * and MoreRow draws each row. Some routes are plain literals, and others come from Routes.books
 * with a key, an empty string and the row's title. This screen does no navigation itself; what a
 * route leads to depends on the go that is passed in.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Lower-traffic places: Drive, categories, books by state, tools, settings and help. */
@Composable fun MoreScreen(go: (String) -> Unit) {
  // Only the Scaffold's top inset is applied to the column. verticalScroll lets the list scroll
  // when the rows are taller than the screen.
  Scaffold { pad ->
    Column(Modifier.padding(top = pad.calculateTopPadding()).fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
      // Each row's lambda calls go exactly once per tap, with that row's route string.
      MoreRow(Icons.Filled.Cloud, "Google Drive & sync", "Show your Drive library and keep devices in step") { go("google") }
      HorizontalDivider()
      MoreRow(Icons.Filled.Person, "Authors") { go("authors") }
      MoreRow(Icons.Filled.CollectionsBookmark, "Series") { go("series") }
      MoreRow(Icons.Filled.Folder, "Collections") { go("collections") }
      // These three rows, and Hidden books further down, build their routes through Routes.books
      // instead of a literal. Each passes its own key, an empty second argument and the same title
      // it shows as its label.
      MoreRow(Icons.Filled.Favorite, "Favourites") { go(Routes.books("fav", "", "Favourites")) }
      MoreRow(Icons.Filled.Bookmark, "To read") { go(Routes.books("toread", "", "To read")) }
      MoreRow(Icons.Filled.Check, "Finished") { go(Routes.books("finished", "", "Finished")) }
      HorizontalDivider()
      MoreRow(Icons.Filled.Insights, "Reading stats", "Time read, books finished, your run of days and what you have covered") { go("stats") }
      MoreRow(Icons.Filled.EditNote, "Notes & highlights", "Every highlight, note and bookmark in one place") { go("notes") }
      MoreRow(Icons.Filled.ContentCopy, "Duplicates", "Find the same book stored twice") { go("duplicates") }
      MoreRow(Icons.Filled.VisibilityOff, "Hidden books") { go(Routes.books("hidden", "", "Hidden books")) }
      HorizontalDivider()
      MoreRow(Icons.Filled.Settings, "Settings") { go("settings") }
      MoreRow(Icons.Filled.HelpOutline, "Help", "How sync, Drive and categories work") { go("help") }
    }
  }
}

/**
 * The subtitle defaults to an empty string, so callers that only need a label can leave it out.
 */
@Composable private fun MoreRow(icon: ImageVector, label: String, subtitle: String = "", onClick: () -> Unit) {
  // Because clickable comes before padding, the padded area is part of the tap target.
  Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
    // A null contentDescription marks the icon as decorative, so the label text carries the row's
    // meaning for accessibility.
    Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.width(16.dp))
    // weight(1f) gives the text column all the width left after the icon and spacer.
    Column(Modifier.weight(1f)) {
      Text(label, style = MaterialTheme.typography.titleMedium)
      // An empty subtitle draws nothing, leaving a single label line that is centred against the
      // icon.
      if (subtitle.isNotEmpty()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }
}
