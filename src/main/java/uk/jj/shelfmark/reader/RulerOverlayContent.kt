/*
 * Draws a reading ruler: a horizontal band whose centre sits at a fraction of the available
 * height, plus a handle on the right edge that drags the band up and down. The position starts
 * from prefs.rulerPos, lives in local state while dragging and is written back to "rulerPos" only
 * when a drag ends. Band geometry and colours go to drawRuler, and the handle icon is a two-bar
 * vector built once and reused.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import uk.jj.shelfmark.data.Prefs

// Drag-handle icon, built once on first use and cached.
private var dragHandleIcon: ImageVector? = null
/**
 * The cached vector is returned whatever colour is passed, so only the first call's colour is
 * baked into the fill.
 */
private fun dragHandle(color: Color): ImageVector {
    dragHandleIcon?.let {
        return it
    }
    return ImageVector.Builder(
        name = "Filled.DragHandle",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24.0f,
        viewportHeight = 24.0f
    ).apply {
        // Each subpath traces a 16 by 2 rectangle from x 4 to 20, one at y 9 to 11 and one at y 13
        // to 15.
        path(
            fill = SolidColor(color)
        ) {
            // M20 9H4v2h16V9zM4 15h16v-2H4v2z
            moveTo(20f, 9f)
            horizontalLineTo(4f)
            verticalLineToRelative(2f)
            horizontalLineToRelative(16f)
            verticalLineTo(9f)
            close()
            moveTo(4f, 15f)
            horizontalLineToRelative(16f)
            verticalLineToRelative(-2f)
            horizontalLineTo(4f)
            verticalLineTo(15f)
            close()
        }
    }.build().also {
        dragHandleIcon = it
    }
}
internal class RulerOverlayContent(
    private val dark: Boolean,
    private val prefs: Prefs
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val d = LocalDensity.current
        // The floor of 1 keeps dy / maxH in the drag handler from dividing by zero.
        val maxH = with(scope) { constraints.maxHeight.toFloat().coerceAtLeast(1f) }
        // The cap keeps maxH - bandH positive for the clamp below; with maxH 1000 px the band is
        // at most 800 px.
        val bandH = with(d) { prefs.rulerHeight.dp.toPx() }.coerceAtMost(.8f * maxH)
        val handleH = with(d) { 52.dp.toPx() }
        // The remember has no keys, so the stored value is read only once and later changes to the
        // pref do not move the band.
        var pos by remember { mutableFloatStateOf(prefs.rulerPos) }
        // With pos 0.5, maxH 1000 and bandH 200, the top is 400; the clamp keeps the band fully on
        // screen at either end.
        val bandTop = (pos * maxH - bandH / 2f).coerceIn(0f, maxH - bandH)
        val dim = Color.Black.copy(alpha = if (dark) .5f else .3f)
        val ruleColor = (if (dark) Color.White else Color.Black).copy(alpha = .22f)
        Canvas(Modifier.fillMaxSize()) { drawRuler(bandTop, dim.toArgb().toLong(), bandH, ruleColor.toArgb().toLong(), this) }
        // Drag handle on the band's right edge.
        Box(
            modifier = with(scope) { Modifier.align(Alignment.TopEnd) }
                .offset { IntOffset(0, (bandTop + bandH / 2f - handleH / 2f).roundToInt()) }
                .size(24.dp, 52.dp)
                .clip(RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = .85f))
                .pointerInput(maxH) {
                    // Keyed on maxH so the detector restarts with the current height; a 50 px drag
                    // on 1000 px adds 0.05, clamped to 0.03 to 0.97.
                    detectVerticalDragGestures(onDragEnd = { prefs["rulerPos"] = pos }) { c, dy ->
                        c.consume(); pos = (pos + dy / maxH).coerceIn(.03f, .97f)
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The onPrimary tint overrides the black fill baked into the cached icon.
            Icon(
                dragHandle(Color.Black),
                contentDescription = "Move the reading ruler",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}
