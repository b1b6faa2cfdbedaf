/*
 * Turns two-finger pinches into changes of a shared zoom scale. Each gesture loops over pointer
 * events until every finger lifts.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Adjusts the zoom [scale] (kept within 1f..4f) from a two-finger pinch, watching on the
 * [PointerEventPass.Initial] pass and consuming the pinch events it handled.
 */
suspend fun PointerInputScope.detectPinchZoom(scale: MutableFloatState) {
    awaitEachGesture {
        // Passing false starts tracking even when a child already consumed the down.
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val zoomChanges = event.changes
            // One-finger events are left unconsumed so other handlers can use them.
            if (zoomChanges.size >= 2) {
                val currentDistance = event.calculateCentroidSize(useCurrent = true)
                val previousDistance = event.calculateCentroidSize(useCurrent = false)
                // A zero spread would divide by zero, so it counts as no zoom.
                val zoom = if (currentDistance == 0f || previousDistance == 0f) {
                    1f
                } else {
                    // A spread growing from 100 to 120 gives 1.2; a scale of 3.5 then becomes 4.2
                    // and is clamped to 4.
                    currentDistance / previousDistance
                }
                if (zoom != 1f) {
                    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
                }
                // Consuming on the Initial pass keeps descendants from also acting on the pinch.
                zoomChanges.forEach { it.consume() }
            }
        } while (zoomChanges.isNotEmpty() && zoomChanges.any { it.pressed })
    }
}
