/*
 * Turns vertical drags into brightness changes: each drag step updates the shared level and
 * applies it through the activity, and showLevel stays true while the drag runs.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import uk.jj.shelfmark.data.Prefs

internal class EdgeBrightnessDrag(
    private val showLevel: MutableState<Boolean>,
    private val prefs: Prefs,
    private val level: MutableState<Float>,
    private val activity: ReaderActivity,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Example: on a 1000 px tall area, dragging up 100 px adds 0.14. Only a completed drag
        // saves the level to prefs, and a cancelled one leaves the applied brightness unsaved.
        scope.detectVerticalDragGestures(
            onDragStart = { showLevel.value = true },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                // Dragging up raises the level; a full-height drag covers 1.4 of the range
                level.value = ((level.value - (dragAmount / scope.size.height) * 1.4f).coerceIn(0.01f, 1f))
                activity.applyBrightness(level.value)
            },
            onDragEnd = { showLevel.value = false; prefs["brightness"] = level.value },
            onDragCancel = { showLevel.value = false },
        )
    }
}
