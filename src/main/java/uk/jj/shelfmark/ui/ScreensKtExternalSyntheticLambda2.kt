/*
 * Binds one captured MutableState to one of thirty handlers and calls the handler that classId
 * picks each time it is invoked with no arguments. Handlers reached from several screens share
 * this class, so the state's value type is not checked here, and only the id decides which handler
 * gets the state.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

/** No-argument callback over a captured state; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda2(val state: MutableState<*>, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        val i = classId
        // Handlers receive the MutableState itself rather than its current value, so the chosen
        // handler can read or write the shared value.
        val state = state
        // Ids 0 to 28 each name one handler; 29 and any value outside that range fall through to
        // bookListToggle, so a wrong id still runs a handler instead of throwing.
        return when (i) {
            0 -> bookListDismiss(state)
            1 -> `BookUiKt$BookDetailsSheet$1`.onDismiss(state)
            2 -> `BookUiKt$BookDetailsSheet$1`.onOpenMenu(state)
            3 -> `BookUiKt$BookDetailsSheet$1`.onCloseMenu(state)
            4 -> `BookUiKt$BookDetailsSheet$1`.onShowDialog(state)
            5 -> `BookUiKt$BookDetailsSheet$1`.onHideDialog(state)
            6 -> `BookUiKt$BookDetailsSheet$1$1$4`.onDismiss(state)
            7 -> `BookUiKt$BookDetailsSheet$1$1$4`.onConfirm(state)
            8 -> `BookUiKt$BookDetailsSheet$1$1$4`.onToggle(state)
            9 -> `BookUiKt$BookDetailsSheet$1$10`.onDismiss(state)
            10 -> `BookUiKt$BookDetailsSheet$1$14`.onDismiss(state)
            11 -> `BookUiKt$BookDetailsSheet$1$6`.onDismiss(state)
            12 -> `BookUiKt$CategoryPicker$3`.onDismiss(state)
            13 -> `MoreScreensKt$CollectionsScreen$1$1`.onDismiss(state)
            14 -> `MoreScreensKt$CollectionsScreen$5`.onDismiss(state)
            15 -> `MoreScreensKt$CollectionsScreen$7$3`.onDismiss(state)
            16 -> `MoreScreensKt$DuplicatesScreen$3$3`.onDismiss(state)
            17 -> `MoreScreensKt$GoogleScreen$2$1$2`.onDismiss(state)
            18 -> `MoreScreensKt$GoogleScreen$6`.onDismiss(state)
            19 -> `MoreScreensKt$GoogleScreen$8`.onExpand(state)
            20 -> `ScreensKt$BookListScreen$2$1`.onOpenMenu(state)
            21 -> `ScreensKt$BookListScreen$2$1`.onCloseMenu(state)
            22 -> `StatsScreenKt$StatsScreen$2`.onOpenMenu(state)
            23 -> `StatsScreenKt$StatsScreen$2`.onCloseMenu(state)
            24 -> `VoiceSettingsKt$VoiceSettings$5$1$1$4`.onDismiss(state)
            25 -> moreScreensToggle(state)
            26 -> moreScreensDismiss(state)
            27 -> moreScreensConfirm(state)
            28 -> moreScreensReset(state)
            else -> bookListToggle(state)
        }
    }
}
