/*
 * Binds an activity result launcher to one of five launch actions, which classId picks and which
 * run with no arguments.
 */
package uk.jj.shelfmark.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.functions.Function0

/** No-argument callback over a captured launcher; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda25(
    val launcher: ManagedActivityResultLauncher<*, *>,
    val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        val i = classId
        val launcher = launcher
        // The launcher is handed to the chosen action rather than launched here; ids 3 and 4 call
        // different methods on the same settings class.
        return when (i) {
            0 -> launchBookListPicker(launcher)
            1 -> `MoreScreensKt$NotesScreen$1$1`.launch(launcher)
            2 -> `MoreScreensKt$SettingsScreen$2$1$8`.launch(launcher)
            3 -> `MoreScreensKt$SettingsScreen$2$1$9`.launchPicker(launcher)
            else -> `MoreScreensKt$SettingsScreen$2$1$9`.launchCreator(launcher)
        }
    }
}
