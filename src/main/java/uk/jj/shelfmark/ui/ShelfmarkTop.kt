package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composable

/** Title bar. */
@Composable
private fun ShelfmarkTop() = Top("Shelfmark") { }
