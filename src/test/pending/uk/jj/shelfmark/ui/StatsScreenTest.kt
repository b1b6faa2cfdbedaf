package uk.jj.shelfmark.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReadingLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatsScreenTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun shows(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun readingLogTotalsShowForEachPeriod() {
        val me = Prefs.get(app).deviceId
        val today = LocalDate.now()
        // 20 minutes today; an hour more than a year ago, which only all time takes in.
        ReadingLog.apply(app, JSONObject()
            .put(today.toString(), JSONObject().put(me, 1200))
            .put(today.minusDays(400).toString(), JSONObject().put(me, 3600)))
        rule.setContent { StatsScreen {} }
        shows("This week")
        shows("20 min")
        rule.onNodeWithText("All").performClick()
        shows("All time")
        shows("1 h 20 min")
    }
}
