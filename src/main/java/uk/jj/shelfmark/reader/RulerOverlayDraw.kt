/*
 * Holds the ruler band's top, height and two colours, and passes them with the DrawScope to
 * drawRuler when invoked.
 */
package uk.jj.shelfmark.reader

import androidx.compose.ui.graphics.drawscope.DrawScope

class RulerOverlayDraw(
    val bandTop: Float,
    val bandHeight: Float,
    val shadeColor: Long,
    val bandColor: Long,
) : (DrawScope) -> Unit {
    override operator fun invoke(drawScope: DrawScope) {
        drawRuler(bandTop, shadeColor, bandHeight, bandColor, drawScope)
    }
}
