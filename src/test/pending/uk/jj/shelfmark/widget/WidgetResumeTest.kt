package uk.jj.shelfmark.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLooper
import uk.jj.shelfmark.R
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.reader.ReaderActivity

/** Robolectric's widget host answers updates by id only; the widget updates by provider. */
@Implements(AppWidgetManager::class)
class WidgetByProviderShadow : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
        updateAppWidget(getAppWidgetIds(provider), views)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WidgetByProviderShadow::class])
class WidgetResumeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun showsTheLastOpenedBookAndItsTapOpensItInTheReader() {
        val id = runBlocking {
            AppDb.get(app).books().insert(Book(md5 = "a", title = "Older", format = "epub", path = "/b/a.epub", lastOpenedAt = 1))
            AppDb.get(app).books().insert(Book(md5 = "e", title = "Emma", author = "Jane Austen", format = "epub",
                path = "/b/e.epub", lastOpenedAt = 2, progress = 0.437f))
        }
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ResumeWidget::class.java, R.layout.widget_resume)
        val view = { shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)!! }
        val text = { v: Int -> view().findViewById<TextView>(v)!!.text.toString() }
        // The widget reads the database and fills its views on a thread of its own; the line under
        // the title is written after the title and the tap.
        val deadline = System.currentTimeMillis() + 10_000
        while (text(R.id.widget_sub).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); ShadowLooper.idleMainLooper()
        }
        assertEquals("Emma" to "Jane Austen  ·  44%", text(R.id.widget_title) to text(R.id.widget_sub))

        view().findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component?.className)
        assertEquals(id, started.getLongExtra("bookId", -1))
    }
}
