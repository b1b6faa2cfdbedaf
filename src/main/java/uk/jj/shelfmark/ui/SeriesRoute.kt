package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Screen body for the series list; `go` opens other destinations and back pops one entry.
 */
internal class SeriesRoute(
    private val go: (Destination) -> Unit,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        `$composer`.startReplaceGroup(879663432)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 2 maps to a plain popBackStack call.
            value = PopBackStackLambda(navController, 2)
            `$composer`.updateRememberedValue(value)
        }
        val onBack = value as () -> Unit
        // Must pair with startReplaceGroup above before the screen composes.
        `$composer`.endReplaceGroup()
        NameListScreen("Series", "series", go, onBack, `$composer`, 54)
    }
}
