/*
 * Replays one of two restart bodies when invoked with a composer and an Int. Each body takes a
 * title, a value, an onChange function and an action, plus changed.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/** Composable restart callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda23(
    val title: String,
    val value: Any?,
    val onChange: Function1<*, *>,
    val action: Function<*>,
    val changed: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * classId picks how value and action are cast: id 0 needs a List and a one-argument action for
     * the settings dialog, and any other id needs a String and a no-argument action for the detail
     * row.
     */
    override fun invoke(composerArg: Any?, forceArg: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val function = action as Function1<*, *>
                val i = changed
                restartReaderSettingsDialog(title, value as List<*>, onChange, function, i, composer, intValue)
            }
            else -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val function = action as Function0<*>
                val i = changed
                restartDetailRow(title, value as String, onChange, function, i, composer, intValue)
            }
        }
    }
}
