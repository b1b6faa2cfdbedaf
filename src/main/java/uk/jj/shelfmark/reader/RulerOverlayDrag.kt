package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

class RulerOverlayDrag(val state: MutableFloatState, val height: Float) : (PointerInputChange, Float) -> Unit {
    /**
     * Forwards each drag, with the fixed height and shared state, to
     * RulerOverlayDragHandler.handleDrag.
     */
    override operator fun invoke(change: PointerInputChange, dragAmount: Float) = RulerOverlayDragHandler.handleDrag(height, state, change, dragAmount)
}
