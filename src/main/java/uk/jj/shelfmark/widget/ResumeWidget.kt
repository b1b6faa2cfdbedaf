/*
 * Backs the home-screen resume widget. Every update request, and any direct call to refresh,
 * builds one RemoteViews on a background thread from the most recently opened book and pushes it
 * to every instance. The tap target depends on the book: the main screen when there is no book or
 * path, the fast PDF viewer for flagged PDFs, and the general reader otherwise. A failed database
 * read is treated as no book. A failed cover decode shows the default icon, and a failed push is
 * skipped.
 */
package uk.jj.shelfmark.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import kotlinx.coroutines.runBlocking
import uk.jj.shelfmark.R
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.reader.PdfFastActivity
import uk.jj.shelfmark.reader.ReaderActivity
import uk.jj.shelfmark.ui.MainActivity
import kotlin.math.roundToInt

/**
 * "Continue reading" home-screen widget: shows the most recently opened book's
 * cover, title and progress; tapping it resumes straight into the reader.
 */
class ResumeWidget : AppWidgetProvider() {

    /**
     * Ignores the given ids, because refresh looks up every instance itself.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        refresh(context)
    }

    companion object {
        /** Re-read the last-opened book from the database and repaint all widget instances. */
        fun refresh(context: Context) {
            val app = context.applicationContext
            val manager = AppWidgetManager.getInstance(app)
            val component = ComponentName(app, ResumeWidget::class.java)
            val ids = manager.getAppWidgetIds(component)
            // Returns without starting a thread when no instance is placed.
            if (ids.isEmpty()) return

            // Database and file I/O run on a separate thread; nothing observes the result.
            Thread {
                val book = runCatching {
                    // runBlocking waits for the suspend query on this worker thread. Any exception
                    // becomes a null book.
                    runBlocking { AppDb.get(app).books().lastOpened() }
                }.getOrNull()
                val views = RemoteViews(app.packageName, R.layout.widget_resume)

                // Tapping the widget resumes the book (or opens the app if there is none).
                val intent = when {
                    book == null || book.path == null ->
                        Intent(app, MainActivity::class.java)
                    book.format == "pdf" && book.pdfFast ->
                        Intent(app, PdfFastActivity::class.java).putExtra("bookId", book.id)
                    else ->
                        Intent(app, ReaderActivity::class.java).putExtra("bookId", book.id)
                }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The request code is the book id truncated to Int, or 0 with no book.
                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent.
                views.setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getActivity(
                        app, (book?.id ?: 0L).toInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )

                if (book == null) {
                    views.setTextViewText(R.id.widget_title, "Shelfmark")
                    views.setTextViewText(R.id.widget_sub, "Open a book to see it here")
                    views.setProgressBar(R.id.widget_progress, 100, 0, false)
                    views.setImageViewResource(R.id.widget_cover, R.drawable.ic_stat_book)
                } else {
                    // For example, progress 0.437 gives 43.7, which rounds to 44. That value also
                    // fills the 0 to 100 bar.
                    val pct = (book.progress * 100).roundToInt()
                    views.setTextViewText(R.id.widget_title, book.title)
                    views.setTextViewText(
                        R.id.widget_sub,
                        listOf(book.author, "$pct%").filter { it.isNotBlank() }.joinToString("  ·  "),
                    )
                    views.setProgressBar(R.id.widget_progress, 100, pct, false)
                    // Decode the stored cover, downsampled by a factor of two.
                    val cover = book.coverPath
                        ?.let { runCatching {
                            // inSampleSize 2 halves the width and height, leaving a quarter of the
                            // pixels. A null result or an exception falls back to the default
                            // icon.
                            BitmapFactory.decodeFile(it, BitmapFactory.Options().apply { inSampleSize = 2 })
                        }.getOrNull() }
                    if (cover != null) views.setImageViewBitmap(R.id.widget_cover, cover)
                    else views.setImageViewResource(R.id.widget_cover, R.drawable.ic_stat_book)
                }

                // Updating by component sends the same views to every instance, and any failure
                // here is ignored.
                runCatching { manager.updateAppWidget(component, views) }
            }.start()
        }
    }
}
