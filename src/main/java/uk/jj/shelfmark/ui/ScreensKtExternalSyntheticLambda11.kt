/*
 * Runs one of six parameterless actions chosen by classId. Ids 0 to 4 map one-to-one, and every
 * other value, negative ones included, runs voiceSettingsAction.
 */
package uk.jj.shelfmark.ui

import kotlin.jvm.functions.Function0

/** No-argument callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda11(val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> scannerRouteAction()
            1 -> notesScreenAction()
            2 -> moreScreensAction()
            3 -> bookListScreenAction()
            4 -> statsScreenAction()
            else -> voiceSettingsAction()
        }
    }
}
