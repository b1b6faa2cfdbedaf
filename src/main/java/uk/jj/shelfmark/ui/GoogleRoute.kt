package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Google screen body; back pops one entry off the nav controller's stack.
 */
internal class GoogleRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        `$composer`.startReplaceGroup(879673416)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 6 shares the plain popBackStack branch with ids 2 to 8.
            value = PopBackStackLambda(navController, 6)
            `$composer`.updateRememberedValue(value)
        }
        // The remembered value survives recomposition, so the screen gets the same callback
        // instance.
        val onBack = value as () -> Unit
        `$composer`.endReplaceGroup()
        GoogleScreen(onBack, `$composer`, 0)
    }
}
