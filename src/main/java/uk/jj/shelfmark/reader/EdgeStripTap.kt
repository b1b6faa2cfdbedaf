/*
 * Passes each tap to the activity as a point at 0.02 across, with y as a fraction of the height;
 * maxOf keeps the divisor at least 1 for a zero height.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EdgeStripTap(
    private val activity: ReaderActivity,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures { offset ->
            activity.tapAt(0.02f, offset.y / maxOf(scope.size.height, 1))
        }
    }
}
