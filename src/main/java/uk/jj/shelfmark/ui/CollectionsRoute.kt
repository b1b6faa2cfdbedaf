package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Screen body for collections; `go` is passed through for onward navigation.
 */
internal class CollectionsRoute(
    private val go: (Destination) -> Unit,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        `$composer`.startReplaceGroup(879666216)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 3 maps to a plain popBackStack call.
            value = PopBackStackLambda(navController, 3)
            `$composer`.updateRememberedValue(value)
        }
        // The cast holds because this slot only ever stores the PopBackStackLambda built above.
        val onBack = value as () -> Unit
        `$composer`.endReplaceGroup()
        CollectionsScreen(go, onBack, `$composer`, 0)
    }
}
