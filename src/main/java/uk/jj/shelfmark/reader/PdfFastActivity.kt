/*
 * Opens a stored book's PDF file and shows its pages as a vertically scrolling, zoomable list.
 * onCreate loads the book row by id, opens the file with PdfRenderer and measures each page's
 * height-to-width ratio, then picks a start page and builds the Compose Screen. render turns a
 * page index and pixel width into a bitmap, caching the result and using the shared Mutex so only
 * one page is open at a time; onDestroy closes the renderer under that same Mutex. Reading time is
 * counted between onResume and onPause through activeAt and countReading.
 */
package uk.jj.shelfmark.reader

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.LruCache
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReadingLog
import uk.jj.shelfmark.data.ReadingStats
import uk.jj.shelfmark.sync.SyncManager
import uk.jj.shelfmark.ui.ShelfmarkTheme
import uk.jj.shelfmark.widget.ResumeWidget
import java.io.File
import kotlin.math.roundToInt

class PdfFastActivity : ComponentActivity() {

    val db by lazy { AppDb.get(this) }
    /**
     * Assigned from the loaded book in onCreate; countReading passes it to ReadingStats so time is
     * recorded against this book.
     */
    private var md5 = ""

    /**
     * Start of the current counting interval, from elapsedRealtime; 0 means not counting, and
     * countReading then returns at once.
     */
    private var activeAt = 0L

    /**
     * Set in onCreate and read by render and onDestroy.
     */
    var renderer: PdfRenderer? = null
    var pfd: ParcelFileDescriptor? = null
    /**
     * Held by render while a page is open and by onDestroy while closing, so a close cannot
     * overlap a page render.
     */
    val lock = Mutex()
    /**
     * With LruCache's default entry size of 1 this keeps up to 8 bitmaps, keyed "index:width", so
     * each zoom width gets its own entries.
     */
    val cache = LruCache<String, Bitmap>(8)

    /**
     * Adds the time since activeAt, capped at 120,000 ms, then moves activeAt to now so a later
     * call counts only new time; for example, resumed at 10,000 and called at 400,000 gives
     * 390,000, which is capped to 120,000.
     */
    fun countReading() {
        if (activeAt <= 0) return
        val now = SystemClock.elapsedRealtime()
        val delta = minOf(now - activeAt, 120_000L)
        ReadingLog.add(this, delta)
        ReadingStats.addTime(this, md5, delta)         // per book
        activeAt = now
    }

    override fun onResume() {
        super.onResume()
        activeAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        countReading()
        // After the pending time is counted, a zero here makes any further countReading call while
        // paused do nothing.
        activeAt = 0L
        ResumeWidget.refresh(this)
        SyncManager.requestSync(this)
    }

    /**
     * A cached bitmap is returned without taking the lock; otherwise the page is opened under the
     * lock, and the result is null while no renderer is set.
     */
    suspend fun render(index: Int, width: Int): Bitmap? = withContext(Dispatchers.IO) {
        val key = "$index:$width"
        cache.get(key)?.let { return@withContext it }
        // PdfRenderer allows only one open page at a time
        lock.withLock {
            val r = renderer ?: return@withContext null
            r.openPage(index).use { page ->
                val height = (width.toFloat() * page.height / page.width).roundToInt()
                val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // A new ARGB_8888 bitmap starts transparent, so it is filled white first and areas
                // the page leaves undrawn show as white paper.
                bmp.eraseColor(android.graphics.Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                cache.put(key, bmp)
                bmp
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Is -1 when the intent carries no "bookId" extra.
        val id = intent.getLongExtra("bookId", -1)

        lifecycleScope.launch {
            val b = withContext(Dispatchers.IO) { db.books().byId(id) }
            val path = b?.path
            // Closes the reader when the book row, its path or the file on disk is missing.
            if (b == null || path == null || !File(path).exists()) { finish(); return@launch }
            md5 = b.md5

            // Opens every page once to read its height/width ratio; the descriptor and renderer
            // are stored in fields as soon as each exists, so onDestroy still closes them if a
            // later step throws.
            val ratios = try {
                withContext(Dispatchers.IO) {
                    val fd = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
                    pfd = fd
                    val r = PdfRenderer(fd)
                    renderer = r
                    (0 until r.pageCount).map { i -> r.openPage(i).use { page -> page.height.toFloat() / page.width } }
                }
            } catch (e: Throwable) {
                // Any Throwable while opening or measuring ends up here, including PdfRenderer's
                // failure on an encrypted file.
                Toast.makeText(this@PdfFastActivity, "This PDF could not be opened (it may be password-protected).", Toast.LENGTH_LONG).show()
                finish(); return@launch
            }

            // A cfi such as "epubcfi(/6/8…" gives page index 8 / 2 − 1 = 3; without a cfi, the
            // progress fraction is scaled to the last index, so 0.5 in an 11-page book gives 5.
            // Screen scrolls there only if the result is a valid index.
            val start = b.cfi?.let { Regex("epubcfi\\(/6/(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull()?.let { n -> (n / 2) - 1 } } ?: (b.progress * (ratios.size - 1)).roundToInt()

            setContent { ShelfmarkTheme { Screen(b, ratios, start) } }
        }
    }

    override fun onDestroy() {
        // The renderer is closed before its descriptor; runCatching keeps a failed close from
        // skipping super.onDestroy.
        // Under the lock, so a page still being rendered is closed before its renderer.
        runBlocking { lock.withLock {
            runCatching { renderer?.close() }
            runCatching { pfd?.close() }
        } }
        super.onDestroy()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable fun Screen(b: Book, ratios: List<Float>, startIndex: Int) {
        val prefs = remember { Prefs.get(this@PdfFastActivity) }
        val state = rememberLazyListState(initialFirstVisibleItemIndex = startIndex)
        val scope = rememberCoroutineScope()
        val zoom = remember { mutableFloatStateOf(1f) }
        val menu = remember { mutableStateOf(false) }
        val askPage = remember { mutableStateOf(false) }
        // The same state object is passed to PdfTopBar, so either side can open or close the
        // dialog.
        var jumpDialog by askPage
        val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        // Screen width in pixels at zoom 1; 411 dp at density 2.625 gives 1078.875, rounded to
        // 1079.
        val baseWidth = with(LocalDensity.current) { screenWidthDp.dp.toPx() }.roundToInt()

        // In a dark theme the pages are drawn inverted when the setting asks for it.
        val dark = MaterialTheme.colorScheme.background.red < 0.5f
        val invert = dark && prefs.invertPdf

        // Derived so readers of page recompose only when the first visible index changes, not on
        // every scroll offset.
        val page = remember { derivedStateOf { state.firstVisibleItemIndex } }

        LaunchedEffect(Unit) {
            if (startIndex in ratios.indices) state.scrollToItem(startIndex)
            // Saves the page, reading time and pages read, and marks the book finished on the last page.
            PdfScrollTracker(startIndex, state, this@PdfFastActivity, b, ratios).run()
        }

        // A double tap multiplies zoom by 1.25 up to 4 (1, 1.25, 1.5625, …) and never lowers it.
        // Pages are requested at baseWidth × zoom, so 1079 at zoom 1.25 becomes 1349 pixels, which
        // is a new cache key in render.
        Scaffold(
            topBar = {
                PdfTopBar(b, ratios, page, this@PdfFastActivity, menu, askPage)()
            }
        ) { pad ->
            BoxWithConstraints(Modifier.padding(pad).fillMaxSize().pointerInput(Unit) { detectPinchZoom(zoom) }.pointerInput(Unit) { detectTapGestures(onDoubleTap = { zoom.floatValue = (zoom.floatValue * 1.25f).coerceAtMost(4f) }) }) {
                // Zoomed pages are wider than the screen and scroll sideways.
                LazyColumn(state = state, modifier = Modifier.horizontalScroll(rememberScrollState()).width(maxWidth * zoom.floatValue),
                    content = PdfPageList((baseWidth * zoom.floatValue).roundToInt(), this@PdfFastActivity, ratios, invert))
            }
        }

        if (jumpDialog) {
            // Remembered inside the if, so the field is empty again each time the dialog opens.
            var text by remember { mutableStateOf("") }
            // The number is 1-based and is clamped to the page range: 0 goes to index 0, and 999
            // in a 120-page book goes to 119. Empty text, or digits too long for an Int, make
            // toIntOrNull null, so the dialog just closes.
            AlertDialog(onDismissRequest = { jumpDialog = false },
                title = { Text("Go to page") },
                text = { OutlinedTextField(value = text, onValueChange = { text = it.filter(Char::isDigit) }, singleLine = true, label = { Text("Page number") }) },
                confirmButton = { TextButton(onClick = { text.toIntOrNull()?.let { scope.launch { state.scrollToItem((it-1).coerceIn(0, ratios.size-1)) } }; jumpDialog = false }) { Text("Jump") } },
                dismissButton = { TextButton({ jumpDialog = false }) { Text("Cancel") } })
        }
    }
}
