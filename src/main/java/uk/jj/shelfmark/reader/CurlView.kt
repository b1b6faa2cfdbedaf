package uk.jj.shelfmark.reader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

// Page curl. The leaf being turned ([top]) is folded over a line whose position follows [turned]; the page beneath ([bottom])
// is drawn flat. RTL mirrors the whole composition across the vertical centre.
@SuppressLint("ViewConstructor")
internal class CurlView(context: Context) : View(context) {

  /** 0 = flat on the pile (not started), 1 = fully turned off it. */
  var turned = 0f
    private set

  /** Vertical drag offset; a positive value flips the fold vertically so the other corner turns. */
  var lift = 0f
    private set

  /** Resting vertical lift. */
  val restY = -0.06f

  /** RTL: mirror the page layout across the vertical centre. */
  var mirror = false

  /** Colour of the back of the turned-up leaf. */
  var pageColor = 0xFFFFFFFF.toInt()

  private var top: Bitmap? = null      // the leaf being turned
  private var bottom: Bitmap? = null   // the page beneath, always drawn flat

  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
  private val backPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 34 }
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val density = resources.displayMetrics.density

  fun set(top: Bitmap?, bottom: Bitmap?) {
    this.top = top
    this.bottom = bottom
    invalidate()
  }

  /** Set the curl state: [turned] is clamped to 0..1, [lift] is the vertical offset. Redraws. */
  fun progress(turned: Float, lift: Float) {
    this.turned = turned.coerceIn(0f, 1f)
    this.lift = lift
    invalidate()
  }

  /** Back to the flat page on the pile. */
  fun flat() = progress(0f, 0f)

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    // Zero before layout, so there is nothing to draw.
    if (w <= 0 || h <= 0) return
    canvas.save()
    // RTL: mirror the whole composition left↔right about the vertical centre, so every draw below keeps its LTR orientation.
    if (mirror) canvas.scale(-1f, 1f, w / 2f, h / 2f)
    // The settled page is always drawn flat.
    bottom?.let { page(canvas, it, bitmapPaint) }
    // The leaf being turned is folded; for lift > 0 the canvas is flipped vertically and the fold drawn at -|lift|.
    top?.let {
      val up = lift > 0f
      // Flipping vertically lets the same bottom-corner fold geometry turn the top corner instead.
      if (up) canvas.scale(1f, -1f, w / 2f, h / 2f)
      drawFold(canvas, it, w, h, -kotlin.math.abs(lift), up)
    }
    canvas.restore()
  }

  /**
   * Reapplies the mirror and vertical flip that the canvas already carries, so the two cancel and
   * the bitmap's content reads upright while the layout stays mirrored.
   */
  private fun page(c: Canvas, b: Bitmap, paint: Paint, flipV: Boolean = false) {
    if (!mirror && !flipV) { c.drawBitmap(b, 0f, 0f, paint); return }
    c.save()
    c.scale(if (mirror) -1f else 1f, if (flipV) -1f else 1f, width / 2f, height / 2f)
    c.drawBitmap(b, 0f, 0f, paint)
    c.restore()
  }

  private fun drawFold(canvas: Canvas, bmp: Bitmap, w: Float, h: Float, lift: Float, lifted: Boolean) {
    var cornerX = w - w * 2f * turned        // x of the dragged corner: right edge (0) → mirrored past the left edge (1)
    // y of the dragged corner; its offset from the bottom edge is limited relative to how far the corner has travelled.
    var cornerY = h + (lift * h).coerceAtLeast((w - cornerX) * -0.35f)
    val fdy = cornerY - h
    val norm = Math.hypot(cornerX.toDouble(), fdy.toDouble()).toFloat()
    if (norm > w) {                         // keep the corner within a page width of the page's bottom-left corner
      cornerX = cornerX * w / norm
      cornerY = fdy * w / norm + h
    }
    // Vector from the original corner (w, h) to the dragged corner.
    val dx = cornerX - w
    val dy = cornerY - h
    val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
    // A corner that has barely moved would make the normalisation below divide by almost zero, so
    // the leaf is drawn unfolded.
    if (len < 1f) { page(canvas, bmp, bitmapPaint, lifted); return }
    if (turned >= 0.999f) return            // fully turned: nothing of this leaf remains

    val mx = (cornerX + w) / 2f              // midpoint between the corner and its dragged position, on the fold line
    val my = (h + cornerY) / 2f
    val ux = dx / len                      // u = normalize(dx, dy)
    val uy = dy / len
    // Rotating by this angle makes the fold line vertical with u along local +x.
    val angDeg = Math.toDegrees(kotlin.math.atan2(uy.toDouble(), ux.toDouble())).toFloat()
    // Large enough to cover the whole sheet from the fold line in any orientation.
    val ext = 2f * (w + h)
    val foldDepth = len / 2f                       // fold depth, also sets the shadow reach
    // Width of the shadow cast past the fold onto the unturned side.
    val band = (0.7f * foldDepth).coerceIn(6f * density, 34f * density)

    // (1) The part of the leaf still lying flat, on the unturned side of the fold.
    canvas.save()
    canvas.translate(mx, my); canvas.rotate(angDeg)
    // In the rotated frame +x points along u, away from the original corner, so this keeps the
    // side that has not been folded over.
    canvas.clipRect(0f, -ext, ext, ext)
    canvas.rotate(-angDeg); canvas.translate(-mx, -my)
    page(canvas, bmp, bitmapPaint, lifted)
    canvas.restore()

    // (3a) Shadow cast by the fold, fading over `band`, clipped to the page.
    canvas.save()
    canvas.clipRect(0f, 0f, w, h)
    canvas.translate(mx, my); canvas.rotate(angDeg)
    canvas.clipRect(-band, -ext, 0f, ext)
    shadePaint.setShader(LinearGradient(0f, 0f, -band, 0f, 0x48000000, 0, Shader.TileMode.CLAMP))
    canvas.drawRect(-band, -ext, 0f, ext, shadePaint)
    canvas.restore()

    // (2) The turned-over part: the page reflected across the fold and clipped to the same side, shown as its back.
    canvas.save()
    canvas.translate(mx, my); canvas.rotate(angDeg)
    canvas.clipRect(0f, -ext, ext, ext)
    // The clip is set before the reflection, so only the part of the sheet beyond the fold is
    // mirrored onto the flat side, where it lies as the flap.
    canvas.scale(-1f, 1f); canvas.rotate(-angDeg); canvas.translate(-mx, -my)
    fillPaint.setColor(pageColor)           // the back of the page
    fillPaint.setShadowLayer(14f * density, 0f, 0f, 0x66000000)   // the turning sheet's own contact shadow
    canvas.drawRect(0f, 0f, w, h, fillPaint)
    // fillPaint persists across frames; clearing keeps the shadow off any later use of this paint.
    fillPaint.clearShadowLayer()
    page(canvas, bmp, backPaint, lifted)     // the printed page showing faintly through
    // (3b) Shading on the turned-over part, darkest at the fold and fading along -u.
    shadePaint.setShader(LinearGradient(mx, my, mx - ux * foldDepth, my - uy * foldDepth,
        intArrayOf(0x34000000, 0x0A000000, 0), floatArrayOf(0f, 0.3f, 1f), Shader.TileMode.CLAMP))
    canvas.drawRect(0f, 0f, w, h, shadePaint)
    canvas.restore()
  }
}
