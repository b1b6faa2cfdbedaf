package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Settings screen body, taking only a back action.
 */
internal class SettingsRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Start and end of this group must stay balanced around the remember logic.
        `$composer`.startReplaceGroup(879675880)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 7 pops one entry.
            value = PopBackStackLambda(navController, 7)
            `$composer`.updateRememberedValue(value)
        }
        val onBack = value as () -> Unit
        `$composer`.endReplaceGroup()
        SettingsScreen(onBack, `$composer`, 0)
    }
}
