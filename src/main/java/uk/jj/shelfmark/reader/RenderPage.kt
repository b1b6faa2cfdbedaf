package uk.jj.shelfmark.reader

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import kotlinx.coroutines.sync.withLock
import kotlin.math.roundToInt

// Renders a page at the given width, cached by index and width; rendering is serialized
// through the activity's lock. Returns null when there is no renderer or rendering fails.
internal suspend fun PdfFastActivity.renderPage(index: Int, width: Int): Bitmap? {
    val key = "$index@$width"
    // A cache hit returns without waiting for the lock.
    cache.get(key)?.let { return it }
    lock.withLock {
        val pr = renderer ?: return null
        return runCatching {
            pr.openPage(index).use { page ->
                val h = (width.toFloat() / page.width * page.height).roundToInt()
                val bmp = Bitmap.createBitmap(width, h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // A new bitmap is transparent, so white fills whatever the page leaves unpainted.
                bmp.eraseColor(Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                cache.put(key, bmp); bmp
            }
        }.getOrNull()
    }
}
