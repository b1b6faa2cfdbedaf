package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Help screen body, taking only a back action and no destination callback.
 */
internal class HelpRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        `$composer`.startReplaceGroup(879680360)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 9 has its own branch, but it also just pops one entry.
            value = PopBackStackLambda(navController, 9)
            `$composer`.updateRememberedValue(value)
        }
        val onBack = value as () -> Unit
        // Closes the group opened above before the screen composes.
        `$composer`.endReplaceGroup()
        HelpScreen(onBack, `$composer`, 0)
    }
}
