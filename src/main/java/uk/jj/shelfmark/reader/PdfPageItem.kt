/*
 * Draws one PDF page as a lazy-list item. It asks the activity to render page i on the IO
 * dispatcher and shows a spinner inside a white box sized from ratios[i] until the bitmap arrives.
 * Once it has the bitmap, it stretches it over the box, passing it through a colour-inverting
 * matrix when invert is true.
 */
package uk.jj.shelfmark.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requires i to be a valid index into ratios and ratios[i] to be non-zero. Box height is width
 * times ratios[i], so 1.5 gives a box one and a half times as tall as it is wide.
 */
@Composable
fun LazyItemScope.PdfPageItem(
    i: Int,
    renderW: Int,
    ratios: List<Float>,
    invert: Boolean,
    activity: PdfFastActivity,
) {
    // Re-render only when the width crosses a 200px step; never render narrower than 200px.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = i, key2 = renderW / 200 * 200) {
        // The key rounds down while the render uses the exact width. Widths 450 and 599 both key
        // to 400, so going from 450 to 599 keeps the 450px bitmap. When the key does change, the
        // old bitmap stays shown until the new one arrives.
        value = withContext(Dispatchers.IO) { activity.renderPage(i, renderW.coerceAtLeast(200)) }
    }
    // Fixed aspect ratio, so the placeholder takes the page's vertical space before the
    // bitmap renders.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f / ratios[i])
            .background(Color.White, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The elvis branch runs only while bitmap is null, before the first render or if
        // renderPage returns null. The let block otherwise returns non-null.
        bitmap?.let { bmp ->
            val imageBitmap = bmp.asImageBitmap()
            val colorFilter = if (invert) {
                // Each colour channel becomes 255 minus itself and alpha is kept: white turns
                // black and a grey of 200 becomes 55.
                ColorFilter.colorMatrix(
                    ColorMatrix(
                        floatArrayOf(
                            -1f,
                            0f,
                            0f,
                            0f,
                            255f,
                            0f,
                            -1f,
                            0f,
                            0f,
                            255f,
                            0f,
                            0f,
                            -1f,
                            0f,
                            255f,
                            0f,
                            0f,
                            0f,
                            1f,
                            0f,
                        ),
                    ),
                )
            } else {
                // A null filter draws the bitmap unchanged.
                null
            }
            // The painter is rebuilt whenever the ImageBitmap passed as key differs from the last
            // one.
            val painter = remember(imageBitmap) { BitmapPainter(imageBitmap) }
            // FillBounds stretches the bitmap to the box, so a bitmap whose ratio differs slightly
            // from ratios[i] is distorted, not letterboxed.
            Image(
                painter = painter,
                contentDescription = "Page ${i + 1}",
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.Center,
                contentScale = ContentScale.FillBounds,
                alpha = DefaultAlpha,
                colorFilter = colorFilter,
            )
        } ?: CircularProgressIndicator()
    }
}
