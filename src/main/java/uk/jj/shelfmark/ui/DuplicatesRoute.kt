package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Duplicates screen body; the scope and back stack entry parameters go unused.
 */
internal class DuplicatesRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Each route uses its own group key for its remembered back action.
        `$composer`.startReplaceGroup(879671080)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 5 pops one entry.
            value = PopBackStackLambda(navController, 5)
            `$composer`.updateRememberedValue(value)
        }
        val onBack = value as () -> Unit
        `$composer`.endReplaceGroup()
        DuplicatesScreen(onBack, `$composer`, 0)
    }
}
