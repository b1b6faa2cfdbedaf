package uk.jj.shelfmark.reader

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.drive.closeAppDb
import uk.jj.shelfmark.drive.forgetPrefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReadAloudTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @After fun forget() {
        closeAppDb()
        forgetPrefs()
    }

    /** Posts an event the way the page does, through the "Android" bridge object. */
    private fun post(a: ReaderActivity, type: String, vararg kv: Pair<String, Any>) {
        postFromPage(a, type, *kv)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun readAloudSpeaksThePagesSentencesInTurnShowsItsNotificationAndStops() {
        val file = File(ctx.filesDir, "tale.txt").apply { writeText("One. Two.") }
        val id = runBlocking { AppDb.get(ctx).books().insert(Book(md5 = "tale", title = "A Tale", format = "txt", path = file.path)) }
        val reader = Robolectric.buildActivity(ReaderActivity::class.java,
            Intent(ctx, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_BOOK_ID, id)).setup()
        val a = reader.get()
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (shadowOf(web(a)).lastLoadedUrl == null) Thread.sleep(10) }
        post(a, "ready")
        a.startTts(sentence = false)
        assertEquals("SM.ttsStart(false)", shadowOf(web(a)).lastEvaluatedJavascript)
        val started = shadowOf(ctx).nextStartedService
        val running = Robolectric.buildService(ReadAloudService::class.java, started).create().startCommand(0, 1)
        val shown = shadowOf(running.get()).lastForegroundNotification
        assertEquals("A Tale", shown.extras.getString("android.text"))
        // Tapping the notification opens this book again.
        assertEquals(id, shadowOf(shown.contentIntent).savedIntent.getLongExtra(ReaderActivity.EXTRA_BOOK_ID, -1))

        // The engine binds, then the page hands over its first block: a sentence over 1200
        // characters goes to the engine in pieces cut at a space.
        val engine = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        val long = "word ".repeat(300).trim()
        post(a, "ttsBlock", "sentences" to JSONArray(listOf(
            JSONObject(mapOf("text" to "One.", "mark" to "m1")), JSONObject(mapOf("text" to long, "mark" to "m2")))))
        assertEquals(listOf("One.", long.substring(0, 1199), long.substring(1200)), engine.spokenTextList)
        assertEquals("SM.ttsNext()", shadowOf(web(a)).lastEvaluatedJavascript)   // two pieces left: more is asked for

        // No more text: once the last piece is spoken read aloud stops, and with it the notification.
        post(a, "ttsEnd")
        assertEquals(false, a.st.tts)
        assertEquals("SM.ttsStop()", shadowOf(web(a)).lastEvaluatedJavascript)
        assertEquals(ReadAloudService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
        reader.pause().stop().destroy()
        running.destroy()
    }
}
