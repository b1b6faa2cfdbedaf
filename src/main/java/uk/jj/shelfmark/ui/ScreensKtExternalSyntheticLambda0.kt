/*
 * Adapts two restart bodies to a function of a composer and an Int, passing the stored captured
 * value and changed to whichever body classId picks.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import uk.jj.shelfmark.stats.Milestone

/** Composable restart callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda0(
    val changed: Int,
    val classId: Int,
    val captured: Any?
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, forceArg: Any?): Any? {
        val id = classId
        val composer = composerArg as Composer
        val intValue = forceArg as Int
        // Id 0 needs captured to be a Function3, and every other id casts it to Milestone, so a
        // captured value that does not match its id throws ClassCastException.
        return when (id) {
            0 -> restartSlotContent(captured as Function3<*, *, *, *>, changed, composer, intValue)
            else -> restartMilestoneRow(captured as Milestone, changed, composer, intValue)
        }
    }
}
