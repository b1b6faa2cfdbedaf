package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Stats screen body, taking only a back action and no destination callback.
 */
internal class StatsRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        `$composer`.startReplaceGroup(879678152)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 8 is the last id in the shared popBackStack branch.
            value = PopBackStackLambda(navController, 8)
            `$composer`.updateRememberedValue(value)
        }
        // Reused across recompositions until the nav controller instance changes.
        val onBack = value as () -> Unit
        `$composer`.endReplaceGroup()
        StatsScreen(onBack, `$composer`, 0)
    }
}
