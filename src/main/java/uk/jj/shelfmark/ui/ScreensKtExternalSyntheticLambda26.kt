/*
 * Replays a restart body that needs no captured values, only changed, and passes along the
 * composer and the Int it is invoked with.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

/** Composable restart callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda26(
    val changed: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, forceArg: Any?): Any? {
        val i = classId
        val composer = composerArg as Composer
        val intValue = forceArg as Int
        val i1 = changed
        // Id 0 runs the shelf flip affordance; every other id runs the bottom nav bar.
        return when (i) {
            0 -> restartShelfFlipAffordance(i1, composer, intValue)
            else -> restartBottomNavBar(i1, composer, intValue)
        }
    }
}
