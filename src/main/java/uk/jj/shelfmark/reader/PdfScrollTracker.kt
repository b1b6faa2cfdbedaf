package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.ReadingStats

// Seed from the first page shown and compare against the last settled
// position to count pages turned.
internal class PdfScrollTracker(
    private val start: Int,
    private val scrollState: LazyListState,
    private val activity: PdfFastActivity,
    private val book: Book,
    private val ratios: List<Float>,
) {
    // Each new scroll index cancels the pending one, so only a position
    // held for 600 ms is recorded.
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun run() {
        // Starting from the opening page means the first settle counts only the steps taken away
        // from it.
        var settled = start
        snapshotFlow { scrollState.firstVisibleItemIndex }
            .mapLatest { index ->
                delay(600L)
                activity.countReading()
                // A small forward step is sequential turning;
                // anything further is an intentional page skip.
                if (index - settled in 1..2) {
                    ReadingStats.addPages(activity, book.md5, index - settled)
                }
                // Updated even after a skip or a backward move, so the next small step is measured
                // from here.
                settled = index
                withContext(Dispatchers.IO) {
                    // Nothing to save if the book is no longer stored.
                    val known = activity.db.books().byId(book.id) ?: return@withContext
                    val now = System.currentTimeMillis()
                    // Page index maps to even steps: index 0 gives "/6/2" and index 4 gives
                    // "/6/10".
                    val cfi = "epubcfi(/6/${(index + 1) * 2})"
                    // Fraction of the last index: with 10 pages, index 3 gives 0.333 and index 9
                    // gives 1.0. A single page counts as fully read.
                    val progress = when {
                        ratios.size > 1 ->
                            index.toFloat() / (ratios.size - 1).toFloat()
                        else -> 1f
                    }
                    val saved = known.copy(
                        progress = progress,
                        lastOpenedAt = now,
                        cfi = cfi,
                        // Stamp the time only when the position actually changed.
                        posAt = if (cfi != known.cfi) now else known.posAt,
                        startedAt = if (known.startedAt == 0L) now else known.startedAt,
                    )
                    // Needs more than one page, so a one-page document is never marked finished
                    // here.
                    val reached =
                        ratios.size > 1 && index >= ratios.size - 1
                    // Settling newly on the last page marks an unfinished book as finished.
                    activity.db.books().update(
                        when {
                            // The cfi check keeps a repeat settle on the last page from stamping
                            // the finish time again.
                            reached && known.finishedAt == 0L &&
                                saved.cfi != known.cfi ->
                                saved.copy(finishedAt = now, finAt = now)
                            else -> saved
                        },
                    )
                }
            }
            .buffer(0)
            .collect()
    }
}
