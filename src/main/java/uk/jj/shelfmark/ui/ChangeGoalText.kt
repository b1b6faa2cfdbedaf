/*
 * Renders the label Change goal; callable only inside a Row scope.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChangeGoalText() = Text("Change goal")
