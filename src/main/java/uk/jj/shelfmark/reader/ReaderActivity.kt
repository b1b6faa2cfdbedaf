/*
 * Runs a book reader whose pages are drawn by a script inside a WebView. The activity loads the
 * book row from the database and serves the file, turning a RAR comic into an uncompressed ZIP
 * first. It then waits for the page's "ready" message before sending SM.open with the style, the
 * annotations and the saved position. Messages from the page arrive as JSON through Bridge.post,
 * move to the main thread and are dispatched by handle, which updates the shared ReaderState st
 * that the Compose screen reads. Commands go back through js, and the relocate, cover and metadata
 * writes re-read the book row under saveLock before updating it.
 */
package uk.jj.shelfmark.reader

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.github.junrar.Archive
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReaderTheme
import uk.jj.shelfmark.data.ReadingLog
import uk.jj.shelfmark.data.ReadingStats
import uk.jj.shelfmark.scan.Scanner
import uk.jj.shelfmark.sync.SyncManager
import uk.jj.shelfmark.widget.ResumeWidget
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The full-screen reader. The book is rendered by a web page inside a
 * WebView and talks back to this activity through [Bridge].
 */
class ReaderActivity : ComponentActivity() {

    /**
     * Shared with the Compose screen and the curl host. The handlers here write it on the main
     * thread, and the relocate save switches back to Main before it stores the updated book.
     */
    internal val st = ReaderState()
    val prefs by lazy { Prefs.get(this) }
    internal val db by lazy { AppDb.get(this) }
    private lateinit var frame: CurlFrame
    /**
     * Set by the page's "ready" message. Until then js drops every command instead of queuing it.
     */
    private var pageReady = false
    /**
     * True only between onResume and onPause, so countReading credits no time while the reader is
     * in the background.
     */
    private var resumed = false
    /**
     * Wall-clock time of the previous relocate. Together with lastTurnFraction it gives the
     * elapsed time used to learn reading speed.
     */
    private var lastTurnAt = 0L
    /**
     * Counts relocate events. The first one is where the book opened, so several checks below need
     * a count above one.
     */
    internal var relocations = 0
    /**
     * -1 until the first relocate arrives. The speed and progress checks require it to be at least
     * zero.
     */
    private var lastTurnFraction = -1f
    var speaker: Speaker? = null
        private set
    /**
     * elapsedRealtime of the last credited moment, and 0 while paused, so the first countReading
     * after a pause credits nothing.
     */
    private var activeAt = 0L
    /**
     * Taken from the "opened" message and reported to CurlFrame so the curl runs in the book's
     * reading direction.
     */
    private var rtl = false
    private lateinit var web: ReaderWebView

    private val idle = Handler(Looper.getMainLooper())
    private fun touchIdle() {
        // The pending release is removed first, so repeated calls push the deadline forward
        // instead of stacking releases.
        idle.removeCallbacks(releaseScreen)
        // Each activity keeps the screen on for ten more minutes. When the preference is off, any
        // earlier timer is still cancelled and the screen is let go at once.
        if (prefs.keepAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            idle.postDelayed(releaseScreen, 10 * 60_000L)
        } else releaseScreen.run()
    }
    /**
     * Created with the activity. touchIdle is called only from later events, so it sees this
     * runnable already set.
     */
    private val releaseScreen = Runnable { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }

    /**
     * The file served for book URLs: the book's own path, or the converted cbz for a cbr. It is
     * null when conversion failed.
     */
    private var servedFile: File? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge and into the short-edge cutout lets the page fill the screen while
        // the system bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setAttributes(window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        })
        if (prefs.lockRotation) requestedOrientation =
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The theme must be known before the WebView is built, because the view's background
        // colour comes from st.theme.bg.
        st.theme = currentTheme()
        applyBrightness(prefs.brightness)
        showSystemBars(false)

        val webView = ReaderWebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.apply {
                javaScriptEnabled = true
                // No direct file or content access; the reader pages use
                // https://appassets.androidplatform.net URLs.
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                useWideViewPort = true
                textZoom = 100
                mediaPlaybackRequiresUserGesture = true
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.parseColor(st.theme.bg))
            // Exposes Bridge to the page as the "Android" object. Only post carries
            // @JavascriptInterface, so it is the only method the page can call.
            addJavascriptInterface(Bridge(), "Android")
            // The client gets a lambda rather than a value, so it reads servedFile at request
            // time, after the coroutine below has set it.
            webViewClient = ReaderClient(this@ReaderActivity) { servedFile }
            webChromeClient = object : WebChromeClient() {
                // Each console line is logged with the source file name and line number. Errors
                // and warnings also go into notes, which details adds to a load error; an id
                // without a slash is kept whole.
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    val line = message.message() +
                        " (${message.sourceId().substringAfterLast('/', message.sourceId())}:${message.lineNumber()})"
                    Log.d("ShelfmarkJS", line)
                    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                        message.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
                        note(line)
                    return true
                }
            }
        }
        web = webView
        // Page-curl overlay around the web view.
        val curl = CurlFrame(this, webView, object : CurlFrame.Host {
            override fun pageColor() = Color.parseColor(st.theme.bg)
            override fun rightToLeft() = rtl
            override fun curlReady() = prefs.pageTurn == "curl" && st.opened &&
                !st.fixed && !st.auto && !st.tts && st.error == null &&
                st.selection == null && st.activeAnnotation == null &&
                st.noteEditor == null && st.sheet == Sheet.None
            override fun turnNow(dir: Int) { js("SM.turnNow($dir)") }
        })
        frame = curl

        setContent { ReaderScreen(this, curl) }
        // The read-aloud service may ask to stop from outside the activity, so the request is
        // moved onto the UI thread where stopTts touches the WebView.
        ReadAloudService.onStopRequested = { runOnUiThread { stopTts() } }

        // When no book is found for this id, or its file is missing, a toast is shown and the
        // activity finishes.
        val bookId = intent.getLongExtra(EXTRA_BOOK_ID, -1)
        lifecycleScope.launch {
            val book = withContext(Dispatchers.IO) { db.books().byId(bookId) }
            if (book == null || book.path == null || !File(book.path).exists()) {
                Toast.makeText(this@ReaderActivity,
                    "This book's file is not on the phone", Toast.LENGTH_LONG).show()
                finish(); return@launch
            }
            st.book = book
            // Annotations are loaded before the page URL is requested, so the "ready" handler can
            // include them in SM.open.
            st.annotations.addAll(
                withContext(Dispatchers.IO) { db.annotations().forBook(book.md5) })
            val format = book.format
            // A cbr is converted on the IO dispatcher. A null result sets st.error, and the page
            // is then never loaded.
            servedFile = when {
                format == "cbr" -> withContext(Dispatchers.IO) { rarToZip(File(book.path)) }
                else -> File(book.path)
            }
            val file = servedFile
            if (file == null) {
                st.error = "This comic archive could not be read (RAR5 archives are not supported)."
            } else {
                webView.loadUrl("https://appassets.androidplatform.net/reader/index.html")
                // The sync pull runs as a child coroutine, and only when the page is actually
                // loading.
                if (prefs.syncOn) launch { SyncManager.pull(this@ReaderActivity, book, bookId) }
            }
        }
    }

    /**
     * A themeOverride of "dark" or "light" forces that mode; any other value follows the system
     * night mode. The result picks the stored dark or light theme name.
     */
    fun currentTheme(): ReaderTheme {
        val dark = when (prefs.themeOverride) {
            "dark" -> true
            "light" -> false
            else -> systemDark()
        }
        return prefs.theme(if (dark) prefs.themeDark else prefs.themeLight)
    }

    /**
     * The infix "and" binds tighter than "==", so uiMode is masked to its night bits before the
     * comparison.
     */
    private fun systemDark() = resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Cancels any curl in progress and re-derives the theme, because the system night mode may
     * have changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        frame.finish()
        st.theme = currentTheme()
        applyStyle()
    }

    /**
     * A negative value hands brightness back to the system; other values are clamped. For example,
     * 0f becomes 0.01f and 1.5f becomes 1f.
     */
    fun applyBrightness(brightness: Float) {
        window.attributes = window.attributes.apply {
            screenBrightness = if (brightness < 0f) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            else brightness.coerceIn(0.01f, 1f)
        }
    }

    fun applyRotation() {
        requestedOrientation = if (prefs.lockRotation)
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Hidden bars can still be revealed for a moment by a swipe. Status-bar icons are dark on
     * light themes and light on dark ones.
     */
    private fun showSystemBars(show: Boolean) {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (show) controller.show(WindowInsetsCompat.Type.systemBars())
        else controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.isAppearanceLightStatusBars = !st.theme.dark
    }

    // ---------- bridge into the webview ----------

    fun js(code: String) {
        // Calls made before the page reports ready are dropped, and the script's return value is
        // ignored.
        if (!pageReady) return
        // Escape U+2028 and U+2029, which older JavaScript engines reject
        // inside string literals.
        web.evaluateJavascript(
            code.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029"), null)
    }

    /**
     * Toggles the speaker between playing and paused and mirrors the state in st.ttsPlaying. It
     * does nothing when no speaker exists yet.
     */
    fun pauseResumeTts() {
        speaker?.let {
            if (it.playing) { it.pause(); st.ttsPlaying = false }
            else { it.resume(); st.ttsPlaying = true }
        }
    }

    /**
     * post runs on a WebView background thread. Malformed JSON is dropped, and handling moves to
     * the UI thread, where it is skipped once the activity is destroyed.
     */
    inner class Bridge {
        @JavascriptInterface
        fun post(msg: String) {
            val event = try { JSONObject(msg) } catch (_: Exception) { return }
            runOnUiThread { if (!isDestroyed) handle(event) }
        }
    }

    /**
     * Dispatches each page message by its "type" field; unknown types are ignored.
     */
    private fun handle(event: JSONObject) {
        when (event.optString("type")) {
            "ready" -> {
                // pageReady must be set before the SM.open call below, or js would drop it.
                pageReady = true
                val book = st.book
                val file = servedFile
                if (book != null && file != null) {
                    // pdf, txt and rtf pass through unchanged. Every other format, cbz and cbr
                    // included, is sent as "book".
                    val format = when (book.format) {
                        "pdf" -> "pdf"; "txt" -> "txt"; "rtf" -> "rtf"; else -> "book"
                    }
                    // lastLocation prefers a position passed in the intent, then the saved cfi,
                    // and is JSON null otherwise. wantCover asks the page for a cover only when
                    // none is stored.
                    js("SM.open(" + JSONObject()
                        .put("url", "https://appassets.androidplatform.net/book/" +
                                Uri.encode(file.name))
                        .put("name", file.name).put("format", format).put("size", file.length())
                        .put("style", styleJson())
                        .put("annotations", annotationsJson())
                        .put("lastLocation", intent.getStringExtra(EXTRA_CFI) ?: book.cfi ?: JSONObject.NULL)
                        .put("fraction", book.progress)
                        .put("wantCover", book.coverPath == null)
                        .toString() + ")")
                }
            }
            "opened" -> {
                st.opened = true
                st.fixed = event.optBoolean("fixed")
                st.pdf = event.optBoolean("pdf")
                rtl = event.optString("dir") == "rtl"
                val toc = event.optJSONArray("toc")
                // isNull is checked first, so a JSON null href stays a Kotlin null and is not read
                // as text.
                st.toc = if (toc == null) emptyList() else (0 until toc.length()).map {
                    val item = toc.getJSONObject(it)
                    TocItem(item.optString("label"),
                        if (item.isNull("href")) null else item.optString("href"),
                        item.optInt("depth"))
                }
                absorbMetadata(event)
                // Starts the keep-awake timer once the book is showing.
                touchIdle()
            }
            "relocate" -> {
                onRelocate(event)
            }
            "turned" -> { frame.onTurned(event.optBoolean("moved")) }
            "curl" -> { frame.turn(event.optInt("dir", 1)) }
            "tap" -> {
                // Each tap closes only the topmost layer, in this order: the annotation popup,
                // then the tools, then the bars. Only when none is open does a middle tap show the
                // bars.
                touchIdle()
                val zone = event.optString("zone")
                when {
                    st.activeAnnotation != null -> st.activeAnnotation = null
                    st.showTools -> st.showTools = false
                    st.bars -> setBars(false)
                    zone == "middle" -> setBars(true)
                }
            }
            "selection" -> {
                // Blank text clears the selection. A real selection closes the annotation popup
                // and hides the bars so the selection menu is not covered.
                val text = event.optString("text")
                st.selection =
                    if (text.isBlank()) null else Selection(text, event.optString("cfi"))
                if (st.selection != null) {
                    st.activeAnnotation = null
                    if (st.bars) setBars(false)
                }
            }
            "annotationTap" -> {
                // Matches by cfi among non-bookmark annotations. No match sets null, which closes
                // the popup.
                st.activeAnnotation = st.annotations.find {
                    it.cfi == event.optString("value") && it.kind != "bookmark"
                }
            }
            "searchResults" -> event.optJSONArray("results")?.let { array ->
                for (i in 0 until array.length()) {
                    val hit = array.getJSONObject(i)
                    st.searchHits.add(SearchHit(hit.optString("cfi"), hit.optString("label"),
                        hit.optString("pre"), hit.optString("match"), hit.optString("post")))
                }
            }
            "searchDone" -> { st.searching = false; st.searchProgress = 1f }
            "searchProgress" -> st.searchProgress = event.optDouble("progress", 0.0).toFloat()
            "externalLink" -> {
                // Only web links are handed to another app.
                val href = event.optString("href")
                // Only hrefs starting with "http" are opened, and a missing handler app is
                // ignored.
                if (href.startsWith("http")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href))) } catch (_: Throwable) {}
                }
            }
            "error" -> {
                // The drm flag wins over stuck; any other failure gets the generic message.
                // errorDetail carries the diagnostic text from details.
                st.error = when {
                    event.optBoolean("drm") ->
                        "This book is copy-protected (DRM) and cannot be opened."
                    event.optBoolean("stuck") ->
                        "This book could not be displayed."
                    else -> "This file could not be opened. It may be damaged or copy-protected."
                }
                st.errorDetail = details(event.optString("message"))
            }
            "jsError" -> {
                Log.w("ShelfmarkJS", event.optString("message")); note(event.optString("message"))
            }
            "cover" -> {
                val book = st.book
                // The page sends a data URL. With no "base64," marker the result is empty and
                // nothing is saved.
                val data = event.optString("data").substringAfter("base64,", "")
                if (book != null && data.isNotEmpty() && book.coverPath == null) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        val cover = Scanner.saveCover(this@ReaderActivity, book.md5,
                            Base64.decode(data, Base64.DEFAULT))
                        // The row is re-read under saveLock, so adding the cover cannot overwrite
                        // a newer position written by a relocate.
                        if (cover != null) saveLock.withLock {
                            val fresh = db.books().byId(book.id) ?: return@launch
                            db.books().update(fresh.copy(coverPath = cover))
                        }
                    }
                }
            }
            "autoEnd" -> { stopAuto(silent = true) }
            "autoTap" -> { pauseResumeAuto() }
            "ttsBlock" -> {
                val list = event.optJSONArray("sentences")
                if (list != null) {
                    // Split overlong text into pieces of at most 1200 characters,
                    // preferably at a space.
                    val sentences = mutableListOf<Sentence>()
                    for (i in 0 until list.length()) {
                        val item = list.getJSONObject(i)
                        var text = item.optString("text")
                        var mark: String? = if (item.isNull("mark")) null else item.optString("mark")
                        while (text.length > 1200) {
                            // lastIndexOf searches backward from index 1200. A space at or before
                            // index 200, or no space, forces a hard cut at 1200. For example, 3000
                            // characters with a space at 1150 give a 1150-character piece and 1850
                            // characters left, which are cut again.
                            val cut = text.lastIndexOf(' ', 1200)
                                .takeIf { it > 200 } ?: 1200
                            sentences.add(Sentence(mark, text.substring(0, cut)))
                            // Only the first piece keeps the mark, so the page is told about it
                            // when that piece starts to be spoken.
                            text = text.substring(cut).trim(); mark = null
                        }
                        if (text.isNotBlank()) sentences.add(Sentence(mark, text))
                    }
                    // Without a speaker the sentences are dropped.
                    speaker?.enqueue(sentences)
                }
            }
            "ttsEnd" -> {
                // When the page cannot read this book aloud, the user gets a toast and read-aloud
                // stops. Otherwise the speaker is told that no more text will follow.
                if (event.optBoolean("unsupported")) {
                    Toast.makeText(this, "Read aloud is not available for this kind of book",
                        Toast.LENGTH_LONG).show()
                    stopTts()
                } else speaker?.noMoreText()
            }
            else -> Unit
        }
    }

    /** Takes the title and author reported by the opened book. */
    private fun absorbMetadata(event: JSONObject) {
        val book = st.book ?: return
        // These formats carry no metadata of their own.
        if (book.format in setOf("txt", "rtf", "cbz", "cbr")) return
        // An empty title or author leaves the stored value in place.
        val title = event.optString("title").trim()
        val author = event.optString("author").trim()
        lifecycleScope.launch(Dispatchers.IO) {
            // Under saveLock, as the relocate and cover updates, so none writes back a stale copy.
            saveLock.withLock {
                val dao = db.books()
                val fresh = dao.byId(book.id) ?: return@launch
                dao.update(fresh.copy(
                    title = title.ifEmpty { fresh.title },
                    author = author.ifEmpty { fresh.author }))
            }
        }
    }

    /**
     * Bookmarks and deleted entries are left out; each remaining annotation is sent as its cfi,
     * colour and kind.
     */
    internal fun annotationsJson(): JSONArray {
        val array = JSONArray()
        st.annotations.filter { it.kind != "bookmark" && !it.deleted }.forEach {
            array.put(JSONObject().put("value", it.cfi).put("color", it.color)
                .put("kind", it.kind))
        }
        return array
    }

    /** Credits the reading time since the last call while the reader is resumed. */
    private fun countReading() {
        if (!resumed) return
        val now = SystemClock.elapsedRealtime()
        if (activeAt > 0) {
            // Long gaps are capped at two minutes.
            val elapsed = minOf(now - activeAt, 2 * 60_000L)
            ReadingLog.add(this, elapsed)
            st.book?.let { ReadingStats.addTime(this, it.md5, elapsed) }
        }
        // Moving the mark to now means the next call credits only the time since this one.
        activeAt = now
    }

    /**
     * Holds the latest page warnings and errors, at most 15 lines of up to 300 characters each.
     * note changes it only on the UI thread.
     */
    private val notes = ArrayList<String>()

    // Diagnostic text shown along with a load error.
    private fun details(message: String): String {
        // Puts the app, Android and WebView versions, the file's name, format and size, and the
        // error message ahead of the recent notes. The lines are joined with newlines.
        val book = st.book
        return notes.toList().let {
            listOf(
                "Shelfmark 1.22, Android ${Build.VERSION.RELEASE}, WebView " +
                    (try { WebView.getCurrentWebViewPackage()?.versionName }
                     catch (_: Throwable) { null }),
                "File: ${book?.fileName} (${book?.format}, ${book?.size} bytes)",
                message,
            ) + it
        }.joinToString("\n")
    }

    /**
     * Posts to the UI thread so notes is changed from one thread only. The oldest line is dropped
     * once there are more than 15.
     */
    private fun note(line: String) = runOnUiThread {
        notes.add(line.take(300))
        if (notes.size > 15) notes.removeAt(0) } // keep only the latest 15 lines

    // ---------- events from the page ----------

    private fun onRelocate(event: JSONObject) {
        // The fraction is clamped to 0..1, and missing fields fall back to zero or an empty
        // string.
        val loc = Loc(
            cfi = event.optString("cfi"),
            fraction = event.optDouble("fraction", 0.0).toFloat().coerceIn(0f, 1f),
            section = event.optInt("section"),
            sections = event.optInt("sections"),
            loc = event.optInt("loc"),
            locTotal = event.optInt("locTotal"),
            timeSection = event.optDouble("timeSection", 0.0).toFloat(),
            chapter = event.optString("chapter"),
            excerpt = event.optString("excerpt"),
            screen = event.optInt("screen"),
            screens = event.optInt("screens"),
            screensExact = event.optBoolean("screensExact"))
        relocations++
        countReading()

        // Learn the reading speed (characters per minute) from page turns.
        val now = System.currentTimeMillis()
        // The estimate is the fraction delta times locTotal times 1500. For example, locTotal 400
        // and a delta of 0.005 give 3000 characters; over 90 seconds that is 2000 per minute, and
        // the stored cpm of 1600 becomes 1600*0.9 + 2000*0.1 = 1640.
        if (!st.fixed && lastTurnFraction >= 0 && loc.locTotal > 0) {
            val chars = (loc.fraction - lastTurnFraction) * loc.locTotal * 1500
            val seconds = (now - lastTurnAt) / 1000f
            // Jumps, backward moves, very short glances and long idle turns fall outside these
            // ranges and do not change the speed.
            if (chars in 200f..4000f && seconds in 5f..240f) {
                val observed = (chars / (seconds / 60f)).coerceIn(400f, 4000f)
                prefs.set("cpm", prefs.float("cpm", 1600f) * 0.9f + observed * 0.1f)
            }
        }
        // The first report is where the book opened, so only later ones
        // count as pages or characters read.
        if (relocations > 1 && lastTurnFraction >= 0) st.book?.let { book ->
            if (st.fixed) {
                // In fixed layout only a forward move of one or two sections counts as pages read;
                // larger jumps are ignored.
                val delta = loc.section - st.loc.section
                if (delta in 1..2) ReadingStats.addPages(this, book.md5, delta)
            } else if (loc.locTotal > 0) {
                // Only forward moves of up to 6000 estimated characters are credited.
                val chars = (loc.fraction - lastTurnFraction) * loc.locTotal * 1500
                if (chars > 0f && chars <= 6000f) ReadingStats.addChars(this, book.md5, chars)
            }
        }
        // These are stored after counting, so the next relocate measures from this position.
        lastTurnAt = now
        lastTurnFraction = loc.fraction
        st.loc = loc
        // The remote position is offered only until the reader moves.
        if (relocations > 1) st.remote = null
        touchIdle()
        tickClock()

        val book = st.book ?: return
        // A book with no saved position counts even its first report as a move, so it gets
        // posAt and can be marked finished on that report.
        val moved = relocations > 1 || book.cfi == null
        // The save runs on the IO dispatcher under saveLock and rewrites a freshly read row, so
        // concurrent cover or metadata updates are kept.
        lifecycleScope.launch(Dispatchers.IO) {
            saveLock.withLock {
            val dao = db.books()
            val current = dao.byId(book.id) ?: return@launch
            // startedAt is set only on the first save, when it is still 0.
            var updated = current.copy(
                cfi = loc.cfi, progress = loc.fraction, lastOpenedAt = now,
                startedAt = if (current.startedAt == 0L) now else current.startedAt)
            // Only an actual move counts as reading progress; merely opening
            // the book does not.
            if (moved) updated = updated.copy(posAt = now)
            // Fixed layout counts as ended on the last section, but only when there is more than
            // one; for example, section 9 of 10 counts. Reflowable books count as ended from a
            // fraction of 0.985.
            val atEnd = if (st.fixed) loc.sections > 1 && loc.section >= loc.sections - 1
                else loc.fraction >= 0.985f
            // finishedAt is written only once, on the first move that reaches the end.
            if (moved && atEnd && current.finishedAt == 0L) {
                updated = updated.copy(finishedAt = now, finAt = now)
            }
            dao.update(updated)
            // st.book is refreshed on the main thread so later handlers see the new cfi and finish
            // time.
            withContext(Dispatchers.Main) { st.book = updated }
            }
        }
    }

    /**
     * Serializes the read-modify-write of the book row done by the relocate, cover and metadata
     * saves.
     */
    internal val saveLock = Mutex()
    // Maps a hardware key to a page direction: 1 forward, -1 back, 0 not handled.
    private fun pageKey(code: Int): Int {
        // Volume keys work whenever the preference is on. The other keys turn pages only while the
        // bars are hidden, so they can still move through the bars' controls.
        if (prefs.volumeKeys) when (code) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> return 1
            KeyEvent.KEYCODE_VOLUME_UP -> return -1
        }
        if (prefs.btKeys && !st.bars) when (code) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_NEXT -> return 1
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> return -1
        }
        return 0
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Page keys act only on an opened book with no read-aloud and no error. Anything else
        // reaches the normal key handling.
        val dir = if (st.opened && !st.tts && st.error == null) pageKey(event.keyCode) else 0
        if (dir == 0) return super.dispatchKeyEvent(event)
        // Only the first key-down acts, so holding a key turns one page. Repeats and key-ups are
        // still consumed, so the volume does not change. During auto-scroll a page key toggles
        // pause instead.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            if (st.auto) pauseResumeAuto() else turnPage(dir)
        }
        return true
    }

    /**
     * JSON string quoting yields a valid JavaScript string literal, quotes included.
     */
    private fun quoteJs(text: String) = JSONObject.quote(text)

    internal fun rarToZip(source: File): File? {
        // The cache folder is wiped on every call, so only the latest converted archive is kept.
        val dir = File(cacheDir, "cbr").apply { deleteRecursively(); mkdirs() }
        val out = File(dir, source.nameWithoutExtension + ".cbz")
        return try {
            Archive(source).use { archive ->
                ZipOutputStream(out.outputStream().buffered()).use { zip ->
                    zip.setLevel(Deflater.NO_COMPRESSION) // images already compressed
                    // Each file entry is stored without compression, with backslashes in its path
                    // turned into slashes. Directory entries are skipped.
                    for (header in archive.fileHeaders) {
                        if (header.isDirectory) continue
                        zip.putNextEntry(ZipEntry(
                            header.fileName.replace('\\', '/')))
                        // The entry is extracted straight into the open ZIP stream, so no
                        // temporary files are needed.
                        archive.extractFile(header, zip)
                        zip.closeEntry()
                    }
                }
            }
            // The result is the converted file, which becomes servedFile.
            out
        } catch (_: Throwable) {
            // Unreadable archives (such as RAR5) give null; the reader shows
            // an error message instead.
            null
        }
    }

    // ---------- shared styling ----------

    private fun styleJson(): JSONObject {
        // Collects the current theme and reading preferences into the object sent with SM.open and
        // SM.setStyle.
        val theme = st.theme
        val custom = JSONArray()
        // Each file in the fonts folder becomes a custom font, named after the file without its
        // extension.
        ReaderClient.fontsDir(this).listFiles()?.forEach {
            custom.put(JSONObject().put("name", it.nameWithoutExtension)
                .put("url", "https://appassets.androidplatform.net/font/${Uri.encode(it.name)}"))
        }
        // Landscape asks the page for two columns, portrait for one.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // The footer counts as shown when any of progress, chapter or clock is enabled; it adds
        // vertical margin and footer padding.
        val footer = prefs.footProgress || prefs.footChapter || prefs.footClock
        return JSONObject()
            .put("bg", theme.bg).put("fg", theme.fg).put("link", theme.link)
            .put("dark", theme.dark)
            .put("fontFamily", prefs.fontFamily).put("fontSize", prefs.fontSize)
            .put("lineHeight", prefs.lineHeight).put("paraSpacing", prefs.paraSpacing)
            .put("justify", prefs.justify).put("hyphenate", prefs.hyphenate)
            // Extra room for the footer readings when any of them is shown.
            .put("marginV", if (footer) 46 else 30).put("gap", prefs.sideMargin).put("maxInline", 720)
            .put("columns", if (landscape) 2 else 1)
            .put("flow", if (prefs.pageTurn == "scroll") "scrolled" else "paginated")
            .put("animated", prefs.pageTurn == "slide")
            .put("turn", prefs.pageTurn)
            .put("noSwipe", prefs.pageTurn == "curl" || prefs.pageTurn == "fade")
            .put("tapLayout", prefs.tapLayout)
            .put("publisher", st.book?.publisherStyle == true)
            .put("customFonts", custom).put("invertFixed", prefs.invertPdf)
            .put("footerPad", if (footer) 26 else 0)
            .put("zoom", prefs.pdfZoom)
    }

    fun applyStyle() {
        // Cancels any curl, repaints the background and reapplies the bars, whose status-icon
        // colour depends on the theme. styleTick is bumped for the screen, and the page is
        // restyled only once a book is open.
        frame.finish()
        web.setBackgroundColor(Color.parseColor(st.theme.bg))
        showSystemBars(st.bars)
        st.styleTick++
        if (st.opened) js("SM.setStyle(${styleJson()})")
    }

    // ---------- bridge API for the compose UI ----------

    fun currentBookmark(): Annotation? {
        // Matches a bookmark by exact cfi, or by a progress within 0.0015 of the current fraction.
        // For example, a bookmark at 0.4210 matches a position at 0.4220.
        val cfi = st.loc.cfi
        return st.annotations.filter { it.kind == "bookmark" }
            .find { it.cfi == cfi || abs(it.progress - st.loc.fraction) < 0.0015f }
    }

    /**
     * Toggles the bookmark: an existing one is deleted; otherwise a new one is saved with the
     * excerpt or, failing that, the page number or chapter.
     */
    fun toggleBookmark() {
        val book = st.book ?: return
        val existing = currentBookmark()
        if (existing != null) { deleteAnnotation(existing); return }
        val now = System.currentTimeMillis()
        val excerpt = st.loc.excerpt.ifBlank {
            if (st.fixed) "Page ${st.loc.section + 1}" else st.loc.chapter
        }
        saveAnnotation(Annotation(UUID.randomUUID().toString(), book.md5, "bookmark",
            st.loc.cfi, "", excerpt, "", st.loc.chapter, st.loc.fraction,
            now, now, false))
        Toast.makeText(this, "Bookmark added", Toast.LENGTH_SHORT).show()
    }

    /**
     * A selection with a blank cfi cannot be highlighted. An existing highlight or note at the
     * same cfi keeps its id and only changes colour, so saveAnnotation replaces it instead of
     * adding a second entry.
     */
    fun highlightSelection(color: String, andNote: Boolean = false) {
        val selection = st.selection ?: return
        val book = st.book ?: return
        if (selection.cfi.isBlank()) {
            Toast.makeText(this, "This passage cannot be highlighted", Toast.LENGTH_SHORT).show()
            return
        }
        val now = System.currentTimeMillis()
        val existing = st.annotations.find { it.cfi == selection.cfi && it.kind != "bookmark" }
        val annotation = existing?.copy(color = color, modifiedAt = now) ?: Annotation(
            UUID.randomUUID().toString(), book.md5, "highlight", selection.cfi, color,
            selection.text, "", st.loc.chapter, st.loc.fraction, now, now, false)
        saveAnnotation(annotation)
        js("SM.addAnnotation(" + JSONObject().put("value", annotation.cfi)
            .put("color", annotation.color).put("kind", annotation.kind) + ")")
        // Clearing the selection comes before opening the editor, so the selection menu and the
        // note editor are not shown together.
        clearSelection()
        // Open the note editor for the highlight when asked to.
        if (andNote) st.noteEditor = annotation
    }

    fun saveNote(a: Annotation, note: String) {
        // The note is trimmed before saving, and the editor and popup are closed.
        saveAnnotation(a.copy(note = note.trim(), modifiedAt = System.currentTimeMillis()))
        st.noteEditor = null
        st.activeAnnotation = null
    }

    fun recolor(a: Annotation, color: String) {
        val updated = a.copy(color = color, modifiedAt = System.currentTimeMillis())
        // The popup keeps showing the updated copy. The page removes the old mark and adds the new
        // one so the colour is redrawn.
        saveAnnotation(updated)
        st.activeAnnotation = updated
        js("SM.removeAnnotation(" + quoteJs(a.cfi) + ")")
        js("SM.addAnnotation(" + JSONObject().put("value", updated.cfi)
            .put("color", updated.color).put("kind", updated.kind) + ")")
    }

    fun deleteAnnotation(a: Annotation) {
        // Deletion is a flag that is saved to the database, while the entry is removed from the
        // list in memory. Bookmarks are never drawn, so only other kinds are removed from the
        // page.
        val updated = a.copy(deleted = true, modifiedAt = System.currentTimeMillis())
        saveAnnotation(updated)
        if (a.kind != "bookmark") {
            js("SM.removeAnnotation(" + quoteJs(a.cfi) + ")")
        }
        st.activeAnnotation = null
    }

    private fun saveAnnotation(annotation: Annotation) {
        // The list in memory changes at once on the calling thread; the database upsert follows on
        // IO.
        val index = st.annotations.indexOfFirst { it.id == annotation.id }
        if (annotation.deleted) {
            if (index >= 0) st.annotations.removeAt(index)
        } else if (index >= 0) st.annotations[index] = annotation
        else st.annotations.add(annotation)
        lifecycleScope.launch(Dispatchers.IO) {
            db.annotations().upsert(annotation)
        }
    }

    /**
     * Navigation commands go to the page, which reports the new spot through a relocate.
     */
    fun goToPage(i: Int) = js("SM.goToPage($i)")
    fun goTo(target: String) = js("SM.goTo(${quoteJs(target)})")
    fun goToFraction(f: Float) = js("SM.goToFraction($f)")
    fun historyBack() = js("SM.back()")

    /** Looks up the selected text in a dictionary app, falling back to a web search. */
    fun define(text: String) {
        // The word is trimmed and cut to 80 characters. A dictionary app is tried first, then a
        // web search, then a browser search, and the last failure is ignored.
        val word = text.trim().take(80)
        try {
            startActivity(Intent(Intent.ACTION_DEFINE).putExtra(Intent.EXTRA_TEXT, word))
        } catch (_: Throwable) {
            try {
                startActivity(Intent(Intent.ACTION_WEB_SEARCH)
                    .putExtra("query", "define $word"))
            } catch (_: Throwable) { try {
                // Last resort: a search in the browser.
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://www.google.com/search?q=" +
                        Uri.encode("define $word")))) } catch (_: Throwable) {}
            }
        }
    }

    /** Translates the text in a translator app, falling back to the web. */
    fun translate(text: String) {
        // A translator app gets the full text; the browser fallback sends at most 1500 characters.
        try {
            startActivity(Intent(Intent.ACTION_TRANSLATE).putExtra(Intent.EXTRA_TEXT, text))
        } catch (_: Throwable) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://translate.google.com/?sl=auto&text=" +
                        Uri.encode(text.take(1500)))))
            } catch (_: Throwable) {}
        }
    }

    fun setAutoSpeed(v: Int) {
        // The speed is stored and sent to the page at once, so a running auto-scroll changes pace.
        prefs.set("autoSpeed", v)
        js("SM.autoSpeed($v)")
    }
    fun pickTheme(name: String) {
        // For example, choosing a dark theme while the system is light stores the override "dark";
        // choosing one while the system is dark stores "", which follows the system.
        val theme = prefs.theme(name)
        // The theme is remembered for its own mode (light or dark).
        prefs.set(if (theme.dark) "themeDark" else "themeLight", name)
        // Override the system mode only when the chosen theme differs from it.
        prefs.set("themeOverride", if (theme.dark == systemDark()) ""
            else if (theme.dark) "dark" else "light")
        st.theme = currentTheme()
        applyStyle()
    }
    /** Custom colours stay only in the slot matching their brightness. */
    fun setCustomColors(bg: String, fg: String) {
        prefs.set("customBg", bg); prefs.set("customFg", fg)
        val dark = prefs.customTheme().dark
        // A dark custom theme leaves the light slot, which falls back to White; a light custom
        // theme leaves the dark slot, which falls back to Dark.
        if (dark && prefs.themeLight == "Custom") prefs.set("themeLight", "White")
        if (!dark && prefs.themeDark == "Custom") prefs.set("themeDark", "Dark")
        pickTheme("Custom")
    }
    fun clearSelection() {
        // Clears the selection both in the state and on the page.
        st.selection = null
        js("SM.clearSelection()")
    }

    fun copy(text: String) {
        // Copies the text to the clipboard and confirms with a short toast.
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Shelfmark", text))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps the page, the state and the system bars in step. The clock is refreshed whenever the
     * bars appear.
     */
    fun setBars(show: Boolean) { st.bars = show; js("SM.setBars($show)"); showSystemBars(show)
                                 if (show) tickClock() }

    fun skipSentence() { speaker?.skip() }

    fun stopTts() {
        // Stops the speaker and the page's highlighting, clears both flags and stops the
        // foreground service.
        speaker?.stop(); js("SM.ttsStop()")
        st.tts = false; st.ttsPlaying = false
        ReadAloudService.stop(this)
    }

    fun stopAuto(silent: Boolean = false) {
        // Does nothing unless auto-scroll is running. silent skips telling the page when the page
        // itself ended the scroll.
        if (!st.auto) return
        st.auto = false; st.autoPaused = false
        if (!silent) js("SM.autoStop()")
    }

    fun setPublisherStyle(keep: Boolean) {
        val book = st.book ?: return
        // st.book is updated first, so the applyStyle call below already sends the new publisher
        // flag; the stored row is re-read and updated on IO.
        st.book = book.copy(publisherStyle = keep)
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = db.books()
            val fresh = dao.byId(book.id) ?: return@launch
            dao.update(fresh.copy(publisherStyle = keep))
        }
        applyStyle()
    }

    fun toggleDayNight() {
        val nowDark = st.theme.dark
        // For example, with the system light and a light theme showing, the override becomes
        // "dark". With a dark theme showing through an override, it becomes "" and the reader
        // follows the system again.
        prefs.set("themeOverride", if (nowDark == systemDark()) (if (nowDark) "light" else "dark") else "")
        st.theme = currentTheme()
        applyStyle()
    }

    fun search(query: String) {
        // Each search clears earlier hits and progress. A blank query only clears the page's
        // search.
        st.searchQuery = query
        st.searchHits.clear()
        st.searchProgress = 0f
        if (query.isBlank()) { st.searching = false; js("SM.clearSearch()"); return }
        st.searching = true
        js("SM.search(${quoteJs(query)})")
    }
    fun clearSearch() {
        st.searchHits.clear(); st.searching = false; st.searchQuery = ""
        js("SM.clearSearch()")
    }

    /**
     * Forwards a tap position to the page.
     */
    fun tapAt(x: Float, y: Float) = js("SM.tapAt($x,$y)")

    fun pauseResumeAuto() {
        // Does nothing unless auto-scroll is running. The idle timer is reset so the screen stays
        // on while the user pauses or resumes.
        if (!st.auto) return
        st.autoPaused = !st.autoPaused
        js(if (st.autoPaused) "SM.autoPause()" else "SM.autoResume()")
        touchIdle()
    }
    fun turnPage(dir: Int) = js("SM.turn($dir)")

    /** Estimated minutes to the end of the chapter at the learned reading speed. */
    fun minutesLeftInChapter(): Int {
        // The chapter's time estimate is scaled from the 1600 baseline to the learned speed, with
        // the speed kept at 300 or above. For example, timeSection 12 at 2000 cpm gives 9.6, which
        // rounds to 10.
        val cpm = prefs.float("cpm", 1600f).coerceAtLeast(300f)
        return (st.loc.timeSection * 1600f / cpm).roundToInt()
    }

    fun pageLabel(): String {
        val loc = st.loc
        // Fixed layout shows sections as pages; otherwise screen pages when enabled and known,
        // else locations. For example, screen 5 of an estimated 1234 reads "Page 5 of about 1,234"
        // in an English locale.
        return when {
            st.fixed -> "Page ${loc.section + 1} of ${loc.sections}"
            prefs.screenPages && loc.screens > 0 ->
                "Page ${loc.screen} of " + (if (!loc.screensExact) "about " else "") +
                    String.format("%,d", loc.screens)
            loc.locTotal > 0 -> "Page ${loc.loc + 1} of ${loc.locTotal}"
            else -> ""
        }
    }

    /** Switches this PDF to the fast reader and reopens it there. */
    fun openFastPdf() {
        val book = st.book ?: return
        // The flag is saved before the fast reader starts, so later opens of this book go there
        // too.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val fresh = db.books().byId(book.id)
                if (fresh != null) db.books().update(fresh.copy(pdfFast = true))
            }
            startActivity(Intent(this@ReaderActivity, PdfFastActivity::class.java)
                .putExtra(EXTRA_BOOK_ID, book.id))
            finish()
        }
    }

    fun startAuto() {
        // Auto-scroll works only on an opened, reflowable book and is not restarted while running.
        // It stops read-aloud and clears anything drawn over the page first.
        if (!st.opened || st.fixed || st.auto) return
        if (st.tts) stopTts()
        frame.finish()
        st.selection = null
        st.activeAnnotation = null
        if (st.bars) setBars(false)
        st.auto = true
        st.autoPaused = false
        js("SM.autoStart(${prefs.autoSpeed})")
        Toast.makeText(this, "Tap the page to pause", Toast.LENGTH_SHORT).show()
    }
    fun startTts(sentence: Boolean) {
        // The speaker is created once and then reused. Marks reach the page only when the sentence
        // is actually spoken, and the page is asked for more text when the queue runs low.
        if (speaker == null) speaker = Speaker(this,
            onError = {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                st.ttsPlaying = false
            },
            onSentence = { sentence -> // send the marks out when the voice actually speaks them
                sentence.mark?.let { js("SM.ttsMark(${quoteJs(it)})") }
            },
            onNeedMore = { js("SM.ttsNext()") },
            onFinished = { stopTts() })
        st.selection = null
        stopAuto()
        frame.finish()
        // Stopping before starting resets any earlier queue, so reading begins again from the
        // page's current spot.
        speaker?.stop()
        speaker?.start()
        st.tts = true
        st.ttsPlaying = true
        if (st.bars) setBars(false)
        val title = st.book?.title
        // The foreground service gets the title, or "", and the book id, or -1.
        ReadAloudService.start(this, title ?: "", st.book?.id ?: -1)
        js("SM.ttsStart($sentence)")
    }

    /** Updates the clock and battery level shown in the reader. */
    fun tickClock() {
        // Refreshed on relocates and whenever the bars appear, not on a timer.
        st.clock = SimpleDateFormat(
            "HH:mm", Locale.getDefault()).format(Date())
        st.battery = getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Starts the reading-time clock from the moment the reader becomes visible.
        activeAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        // Time must be credited before resumed is cleared, because countReading returns at once
        // when the reader is not resumed.
        countReading()
        resumed = false
        activeAt = 0
        // A running auto-scroll is paused rather than stopped, so it can be resumed on return.
        if (st.auto && !st.autoPaused) pauseResumeAuto()
        frame.finish()
        ResumeWidget.refresh(this)
        SyncManager.requestSync(this)
    }

    override fun onDestroy() {
        // The service callback is cleared and the speaker shut down before the WebView is
        // destroyed.
        ReadAloudService.onStopRequested = null
        speaker?.shutdown(); speaker = null
        ReadAloudService.stop(this)
        idle.removeCallbacks(releaseScreen)
        web.destroy()
        // Remove the converted comic archive.
        try { File(cacheDir, "cbr").deleteRecursively() } catch (_: Throwable) {}
        super.onDestroy()
    }

    companion object {
        const val EXTRA_BOOK_ID = "bookId"
        const val EXTRA_CFI = "cfi"

        /** Opens a book; PDFs set to fast mode go to [PdfFastActivity] unless a
         * position is given. */
        fun open(context: Context, book: Book, atCfi: String? = null) {
            // An explicit position always opens this activity, even for a PDF set to fast mode.
            val cls = if (book.format == "pdf" && book.pdfFast && atCfi == null)
                PdfFastActivity::class.java else ReaderActivity::class.java
            context.startActivity(Intent(context, cls).apply {
                putExtra(EXTRA_BOOK_ID, book.id)
                if (atCfi != null) putExtra(EXTRA_CFI, atCfi)
            })
        }
    }
}
