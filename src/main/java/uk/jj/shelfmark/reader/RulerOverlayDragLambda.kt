package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

class RulerOverlayDragLambda(val state: MutableFloatState, val offset: Float) : (PointerInputChange, Float) -> Unit {
    /**
     * Forwards each drag, with the fixed offset and shared state, to
     * RulerOverlayDragHandler.handleDrag.
     */
    override operator fun invoke(change: PointerInputChange, dragAmount: Float) = RulerOverlayDragHandler.handleDrag(offset, state, change, dragAmount)
}
