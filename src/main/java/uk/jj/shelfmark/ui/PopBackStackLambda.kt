package uk.jj.shelfmark.ui

import androidx.navigation.NavHostController

// Shared back action; classId selects which route's handler runs.
class PopBackStackLambda(
    val navController: NavHostController,
    val classId: Int,
) : Function0<Any?> {
    /**
     * Ids 2 to 9 pop one entry; 0, 1 and any other id defer to the AppRootRoute handlers.
     */
    override fun invoke(): Any? {
        val navController = this.navController
        when (this.classId) {
            0 -> return AppRootRoute4.popBackStackLambda(navController)
            1 -> return AppRootRoute10.popBackStackLambda(navController)
            2, 3, 4, 5, 6, 7, 8 -> {
                navController.popBackStack()
                // Returns Unit so the result fits the Function0<Any?> signature.
                return kotlin.Unit
            }
            9 -> {
                navController.popBackStack()
                return kotlin.Unit
            }
            else -> return AppRootRoute9.popBackStackLambda(navController)
        }
    }
}
