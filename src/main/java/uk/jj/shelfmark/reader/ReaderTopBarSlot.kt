/*
 * Wraps TopBar(activity); the AnimatedVisibilityScope receiver limits calls to animated visibility
 * content.
 */
package uk.jj.shelfmark.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
private fun AnimatedVisibilityScope.ReaderTopBarSlot(activity: ReaderActivity) {
    TopBar(activity)
}
