package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composable

/** Empty placeholder slot. */
@Composable
private fun StatsEmptyContent() {
}
