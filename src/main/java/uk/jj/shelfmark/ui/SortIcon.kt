/*
 * Draws the sort icon, mirrored automatically in right-to-left layouts, with Sort as its
 * accessibility label.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SortIcon() =
    Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort")
