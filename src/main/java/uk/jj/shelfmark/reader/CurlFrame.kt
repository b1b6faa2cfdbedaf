package uk.jj.shelfmark.reader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Page turn over a WebView: the current page is captured as a bitmap and curled
// while the WebView turns to the new page underneath it.
@SuppressLint("ViewConstructor")
class CurlFrame(context: Context, private val web: WebView, private val host: Host) :
    FrameLayout(context) {
    interface Host {
        fun rightToLeft(): Boolean
        fun pageColor(): Int
        fun curlReady(): Boolean
        fun turnNow(dir: Int)
    }

    private val curl = CurlView(context)
    private val main = Handler(Looper.getMainLooper())
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPress = ViewConfiguration.getLongPressTimeout().toLong()

    private enum class Phase { Idle, Turning, Following, Settling, Reverting }

    private var phase = Phase.Idle
    private var dir = 1
    private var old: Bitmap? = null
    private var incoming: Bitmap? = null
    private var byFinger = false
    private var fingerDown = false
    // Bumped for every turn: a stray callback or timer from a cancelled turn must do nothing.
    private var ticket = 0

    init {
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(curl, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        curl.visibility = GONE
    }

    val busy get() = phase != Phase.Idle

    private fun begin(d: Int, follow: Boolean): Boolean {
        val bmp = capture() ?: return false
        dir = d; old = bmp; incoming = null; byFinger = follow
        curl.mirror = host.rightToLeft()
        curl.pageColor = host.pageColor()
        // The captured page appears flat first; the DOM turns once that frame is drawn.
        if (dir > 0) curl.set(bmp, null) else curl.set(null, bmp)
        curl.flat()
        curl.visibility = VISIBLE
        phase = Phase.Turning
        val t = ++ticket
        // Give up after a second and a half if the turn has not completed - the curl
        // must never be left floating over a page that will not move.
        main.postDelayed({ if (ticket == t && phase == Phase.Turning) finish() }, 1500)
        afterOwnDraw { if (ticket == t && phase == Phase.Turning) host.turnNow(dir) }
        return true
    }

    // DOM paint and our paint are different clocks: a bitmap copied off the renderer can
    // still be the old page. Wait for the compositor, but never forever - that would be
    // a stuck curl.
    private fun afterNextDraw(block: () -> Unit) {
        var done = false
        // Whichever comes first, the compositor callback or the 250 ms timeout, runs the block;
        // the other is ignored.
        val once = { if (!done) { done = true; block() } }
        // If the callback cannot be registered, the failure is swallowed and the timeout alone
        // moves the turn on.
        runCatching { web.postVisualStateCallback(ticket.toLong(), object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) { main.post(once) }
        }) }
        main.postDelayed(once, 250)
    }

    private fun afterOwnDraw(block: () -> Unit) {
        // invalidate() schedules traversal for the NEXT frame, so a callback posted before
        // it arrives while the new bitmap is still uncommitted. Chase our own frame instead.
        curl.invalidate()
        curl.postOnAnimation { main.post(block) }
    }

    private fun capture(): Bitmap? = runCatching {
        val w = web.width; val h = web.height
        // Returning here exits capture with null before any bitmap is made. A null capture makes
        // begin fail, and turn then falls back to host.turnNow.
        if (w <= 0 || h <= 0) return null
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // The page color is painted first, so areas the WebView leaves transparent are not
        // transparent in the bitmap.
        c.drawColor(host.pageColor())
        web.draw(c)
        b
    }.getOrNull()

    // Maps the horizontal drag since the turn began onto the curl's progress.
    private fun follow(x: Float, y: Float) {
        val dx = pageX(x) - pageX(downX)
        val span = (width.toFloat()).coerceAtLeast(1f)
        // With the 1.15 factor, a full turn is reached after about 87% of the width. Dragging half
        // the width gives 0.575 forward, or 1 - 0.575 = 0.425 backward.
        val t = if (dir > 0) (-dx / span) * 1.15f else 1f - (dx / span) * 1.15f
        // The vertical drag lifts the corner, within a small range.
        val lift = ((y - downY) / height.toFloat().coerceAtLeast(1f)).coerceIn(-0.12f, 0.12f)
        curl.progress(t.coerceIn(0f, 1f), lift)
    }

    // Page x as the reading direction sees it: a leftward drag turns forward in ltr, a
    // rightward one in rtl, so mirror once at the source instead of at every x read.
    private fun pageX(x: Float) = if (host.rightToLeft()) width - x else x

    private var downX = 0f
    private var downY = 0f
    private var downAt = 0L

    private fun revert() {
        phase = Phase.Reverting
        // A forward turn shows the captured page flat again; a backward turn re-seats the old page
        // in its second slot.
        if (dir > 0) curl.flat() else curl.set(null, old)
        val t = ++ticket
        // The DOM has already turned, so the opposite turn puts it back under the restored curl.
        afterOwnDraw { if (ticket == t && phase == Phase.Reverting) host.turnNow(-dir) }
        main.postDelayed({ if (ticket == t && phase == Phase.Reverting) finish() }, 1500)
    }

    private var anim: ValueAnimator? = null
    private var releaseVelocity = 0f

    // Finger lifted: carry the curl to the end (or back), easing as it settles onto the page.
    private fun settle(complete: Boolean) {
        phase = Phase.Settling
        val from = curl.turned
        // A forward turn completes at 1 and reverts to 0; a backward turn is the opposite,
        // completing at 0 and reverting to 1.
        val to = if ((dir > 0) == complete) 1f else 0f
        val startLift = curl.lift
        fun liftAt(p: Float): Float {
            // For a command turn, the corner rises and falls on a sine arc, so it is zero at both
            // ends.
            if (!byFinger) return curl.restY * sin(PI * p).toFloat()
            val span = to - from
            // For a finger turn, the lift left at release fades linearly to zero as p reaches the
            // target. The threshold keeps a near-zero span from dividing by zero.
            val t = if (abs(span) < 0.001f) 0f else abs(to - p) / abs(span)
            return startLift * t
        }
        anim?.removeAllListeners(); anim?.cancel()
        val a = ValueAnimator.ofFloat(from, to)
        // This is 120 ms plus 260 ms per unit of progress, so a full sweep takes 380 ms and a half
        // sweep 250 ms.
        a.duration = (120 + 260 * abs(to - from)).toLong()
        a.interpolator = DecelerateInterpolator(1.4f)
        a.addUpdateListener { it: ValueAnimator -> curl.progress(it.animatedValue as Float, liftAt(it.animatedValue as Float)) }
        a.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // An end event from an animator that has since been replaced must not finish or
                // revert the turn that replaced it.
                if (anim !== a) return
                anim = null
                if (complete) finish() else revert()
            }
        })
        a.start()
        anim = a
    }

    fun finish() {
        // Any pending timer, draw callback or visual-state callback from this turn sees a stale
        // ticket and does nothing.
        ++ticket
        // Listeners are removed before cancel, because cancel fires onAnimationEnd, which would
        // otherwise call finish or revert again.
        anim?.removeAllListeners(); anim?.cancel(); anim = null
        phase = Phase.Idle
        curl.visibility = GONE
        curl.set(null, null)
        old = null; incoming = null
    }

    // Watches the finger without taking it, and claims the gesture once a quick
    // horizontal drag has started a curl.
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; downAt = e.eventTime; lastX = e.x; lastY = e.y
                fingerDown = true
                tracker?.recycle()
                tracker = VelocityTracker.obtain().also { it.addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                // A multi-finger gesture or a turn already in progress is left alone.
                if (e.pointerCount > 1 || busy) return false
                val dx = e.x - downX
                // A drag that starts after the long-press timeout is left to the WebView and never
                // starts a curl.
                val fresh = e.eventTime - downAt < longPress
                // The horizontal travel must exceed the slop and be at least 1.3 times the
                // vertical travel.
                if (dx.absoluteValue > slop && dx.absoluteValue > (e.y - downY).absoluteValue * 1.3f && fresh && host.curlReady()) {
                    lastX = e.x; lastY = e.y
                    // A leftward drag in page space turns forward (1); a rightward one turns
                    // backward (-1).
                    if (begin(if (pageX(e.x) - pageX(downX) < 0) 1 else -1, true)) {
                        downX = e.x; downY = e.y  // measure the turn from here, not from the start
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> fingerDown = false
        }
        return false
    }

    private var lastX = 0f
    private var lastY = 0f
    private var tracker: VelocityTracker? = null

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only finger-driven turns consume touches; everything else is handled as usual.
        if (!busy || !byFinger) return super.onTouchEvent(e)
        tracker?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                lastX = e.x; lastY = e.y
                if (phase == Phase.Following) follow(e.x, e.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                fingerDown = false
                tracker?.computeCurrentVelocity(1000)
                // Flip the velocity into page space, as pageX does for positions.
                releaseVelocity = (tracker?.xVelocity ?: 0f) * (if (host.rightToLeft()) -1 else 1)
                tracker?.recycle(); tracker = null
                if (phase == Phase.Following) {
                    // A flick decides the direction outright; otherwise the turn completes
                    // once it is past 30% of the way.
                    val flung = releaseVelocity.absoluteValue > 600 * resources.displayMetrics.density
                    // Progress toward completion, measured the same way for both directions.
                    val frac = if (dir > 0) curl.turned else 1f - curl.turned
                    settle(if (flung) (releaseVelocity < 0) == (dir > 0) else frac > 0.3f)
                }
            }
        }
        return true
    }

    // The WebView's report of the turn; the curl moves on only after the turned page
    // has been drawn.
    fun onTurned(completed: Boolean) {
        when (phase) {
            // If the WebView did not turn, the curl is dropped and nothing has moved.
            Phase.Turning -> if (!completed) finish() else {
                val t = ticket
                afterNextDraw {
                    if (ticket != t || phase != Phase.Turning) return@afterNextDraw
                    if (dir < 0) {
                        // On a backward turn the page you land on is only known now; take it
                        // from the DOM.
                        val fresh = capture() ?: return@afterNextDraw finish()
                        incoming = fresh
                        curl.set(fresh, old)
                        curl.progress(1f, curl.restY)  // re-seat the corner on the recaptured page
                    }
                    // A finger still down takes over the drag: the curl follows it live
                    // instead of settling by itself.
                    if (byFinger && fingerDown) { phase = Phase.Following; follow(lastX, lastY) }
                    else settle(true)
                }
            }
            Phase.Reverting -> {
                val t = ticket
                afterNextDraw { if (ticket == t && phase == Phase.Reverting) finish() }
            }
            else -> {}
        }
    }

    // Turns a page on command: curled when possible, straight through the host otherwise.
    fun turn(dir: Int) {
        // A new command cancels a turn in progress, snapping it to its end state, before starting
        // its own.
        if (busy) finish()
        if (!host.curlReady() || !begin(dir, false)) host.turnNow(dir)
    }
}
