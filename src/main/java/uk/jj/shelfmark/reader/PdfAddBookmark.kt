/*
 * Writes a bookmark annotation for the current page through the activity's annotations DAO,
 * passing the given now for both time fields.
 */
package uk.jj.shelfmark.reader

import androidx.compose.runtime.State
import java.util.UUID
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.Book

internal class PdfAddBookmark(
    private val activity: PdfFastActivity,
    private val book: Book,
    private val ratios: List<Float>,
    private val now: Long,
    private val page: State<Int>,
) {
    // Bookmark at the current page.
    suspend fun invoke() {
        // Page index 4 with 11 ratios gives epubcfi(/6/10), text "Page 5" and progress 0.4; with
        // one ratio or fewer, progress is 0f, avoiding division by zero.
        activity.db.annotations().upsert(Annotation(
            UUID.randomUUID().toString(), book.md5, "bookmark",
            "epubcfi(/6/${(page.value + 1) * 2})",
            "", "Page ${page.value + 1}", "",
            "", if (ratios.size > 1)
                page.value.toFloat() / (ratios.size - 1).toFloat()
            else 0f, now, now))
    }
}
