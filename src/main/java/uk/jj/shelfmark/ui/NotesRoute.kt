package uk.jj.shelfmark.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Screen body for notes; it needs only a back action, with no onward navigation.
 */
internal class NotesRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        `$composable`: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        `$composer`.startReplaceGroup(879668488)
        val changedInstance = `$composer`.changedInstance(navController)
        var value = `$composer`.rememberedValue()
        // The back action is only rebuilt when the nav controller changes.
        if (changedInstance || value === Composer.Empty) {
            // Class id 4 maps to a plain popBackStack call.
            value = PopBackStackLambda(navController, 4)
            `$composer`.updateRememberedValue(value)
        }
        val onBack = value as () -> Unit
        // Closes the group before composing the screen, pairing with startReplaceGroup.
        `$composer`.endReplaceGroup()
        NotesScreen(onBack, `$composer`, 0)
    }
}
