/*
 * What ColorEditorSliderChange, RulerOverlayDraw, RulerOverlayDrag and BookmarkOrSwatchTap call:
 * the colour editor's sliders and swatches, the reading ruler's band and handle, and the fast PDF
 * viewer's bookmark button.
 */
package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Book

/** The colour editor's three sliders: each moves one channel (hue, strength, lightness). */
internal fun onFirstChannelChange(cur: FloatArray, h: MutableState<Float>, s: MutableState<Float>, l: MutableState<Float>, v: Float) { h.value = v }
internal fun onSecondChannelChange(cur: FloatArray, h: MutableState<Float>, s: MutableState<Float>, l: MutableState<Float>, v: Float) { s.value = v }
internal fun onThirdChannelChange(cur: FloatArray, h: MutableState<Float>, s: MutableState<Float>, l: MutableState<Float>, v: Float) { l.value = v }

/** A swatch tap of the colour editor: the swatch becomes the colour being edited. */
@Suppress("UNCHECKED_CAST")
internal fun applyColorEdit(swatch: String, editingText: MutableState<*>, textHex: MutableState<*>, pageHex: MutableState<*>) =
    putColor(editingText as MutableState<Boolean>, textHex as MutableState<String>, pageHex as MutableState<String>, swatch.toHsv())

/**
 * The reading ruler: the page dimmed above and below the band, with a thin rule on each edge
 * ([shadeColor] and [bandColor] are ARGB). The top rule sits one pixel above bandTop so both rules
 * fall outside the clear band.
 */
internal fun drawRuler(bandTop: Float, shadeColor: Long, bandHeight: Float, bandColor: Long, scope: DrawScope) = with(scope) {
    val below = bandTop + bandHeight
    drawRect(Color(shadeColor), size = Size(size.width, bandTop))
    drawRect(Color(shadeColor), Offset(0f, below), Size(size.width, (size.height - below).coerceAtLeast(0f)))
    drawRect(Color(bandColor), Offset(0f, bandTop - 1f), Size(size.width, 1f))
    drawRect(Color(bandColor), Offset(0f, below), Size(size.width, 1f))
}

/** Dragging the ruler's handle moves the band centre, kept between 3 % and 97 % of [height]. */
internal object RulerOverlayDragHandler {
    fun handleDrag(height: Float, pos: MutableFloatState, change: PointerInputChange, dy: Float) {
        change.consume()
        pos.floatValue = (pos.floatValue + dy / height).coerceIn(.03f, .97f)
    }
}

/** The fast PDF viewer's bookmark button: a bookmark at the page shown. */
internal fun bookmarkCurrentPage(activity: PdfFastActivity, book: Book, ratios: List<Float>, page: State<Int>) =
    activity.lifecycleScope.launch {
        PdfAddBookmark(activity, book, ratios, System.currentTimeMillis(), page).invoke()
    }
