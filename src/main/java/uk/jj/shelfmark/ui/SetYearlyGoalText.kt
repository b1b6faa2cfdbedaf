/*
 * Renders the label Set a yearly goal, usable only in Row scope.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SetYearlyGoalText() = Text("Set a yearly goal")
