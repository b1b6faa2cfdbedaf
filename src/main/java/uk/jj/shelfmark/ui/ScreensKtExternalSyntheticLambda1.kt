/*
 * Routes a single argument to one of five handlers, each given two captured values. classId
 * chooses the handler and also how the argument is cast: to a lifecycle effect scope, a lazy list
 * scope, a navigation graph builder or a Boolean.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import uk.jj.shelfmark.data.Prefs

/** Single-argument callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda1 : Function1<Any?, Any?> {
    val classId: Int
    val second: Any?
    val first: Any?

    constructor(state: MutableState<*>, otherState: MutableState<*>) {
        classId = 1
        second = state
        first = otherState
    }

    /**
     * General form for every id; the caller must pair first and second with the types that the
     * chosen body casts them to.
     */
    constructor(first: Any?, classId: Int, second: Any?) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            0 -> {
                val scope = arg as LifecycleResumePauseEffectScope
                onLifecycleResumePause(first as Context, second as MutableState<*>, scope)
            }
            1 -> {
                val scope = arg as LazyListScope
                `BookUiKt$CategoryPicker$3`.categoryItems(second as MutableState<*>, first as MutableState<*>, scope)
            }
            2 -> {
                val builder = arg as NavGraphBuilder
                `MainActivityKt$AppRoot$2`.buildNavGraph(first as Function1<*, *>, second as NavHostController, builder)
            }
            3 -> {
                val scope = arg as LazyListScope
                `MoreScreensKt$GoogleScreen$8`.resultItems(first as List<*>, second as MutableState<*>, scope)
            }
            else -> {
                val booleanValue = arg as Boolean
                onVoiceToggle(first as Prefs, second as Function0<*>, booleanValue)
            }
        }
    }
}
