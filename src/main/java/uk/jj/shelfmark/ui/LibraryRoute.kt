package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry

/**
 * Unlike the other routes, this one remembers no back action; it only passes `go` through.
 */
internal class LibraryRoute(
    private val go: (Destination) -> Unit,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        it: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The back stack entry is ignored.
        BookListScreen("all", "", "Library", go, true, null, `$composer`, 221622)
    }
}
