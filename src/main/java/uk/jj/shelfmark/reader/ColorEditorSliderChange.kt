/*
 * Routes a slider's new float value to one of three channel handlers, chosen by classId. Each
 * handler gets the same array snapshot and the three mutable states, so one class can serve as the
 * change callback for all three sliders.
 */
package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableState

class ColorEditorSliderChange(
    private val arraySnapshot: FloatArray,
    private val mutableState: MutableState<Float>,
    private val mutableState1: MutableState<Float>,
    private val mutableState2: MutableState<Float>,
    private val classId: Int,
) : Function1<Float, Any> {
    /**
     * A classId of 0 goes to the first handler and 1 to the second, and any other value falls
     * through to the third; the handler's result is returned as Any.
     */
    override fun invoke(p1: Float): Any = when (classId) {
        0 -> onFirstChannelChange(
            arraySnapshot,
            mutableState,
            mutableState1,
            mutableState2,
            p1,
        )
        1 -> onSecondChannelChange(
            arraySnapshot,
            mutableState,
            mutableState1,
            mutableState2,
            p1,
        )
        else -> onThirdChannelChange(
            arraySnapshot,
            mutableState,
            mutableState1,
            mutableState2,
            p1,
        )
    }
}
