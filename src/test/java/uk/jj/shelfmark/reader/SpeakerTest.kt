/*
 * Tests Speaker, which reads sentences aloud and reports through four callbacks that these tests
 * record as strings. One test uses Robolectric's shadow of the platform TextToSpeech engine and
 * tells it by hand that initialisation succeeded. The other two switch to a cloud voice through
 * Prefs. They point the Http outside base either at a StubServers address or at a port where
 * nothing listens. Each test checks the order of spoken sentences, requests for more text, errors
 * and the end.
 */
package uk.jj.shelfmark.reader

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StubServers
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.forgetPrefs
import uk.jj.shelfmark.lookup.Http

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpeakerTest {
    /**
     * Each callback appends one tagged line, so comparing the list checks both what happened and
     * in what order.
     */
    private val events = ArrayList<String>()
    private val speaker = Speaker(ApplicationProvider.getApplicationContext(),
        onSentence = { events += "say ${it.text}" }, onNeedMore = { events += "more" },
        onFinished = { events += "end" }, onError = { events += "error $it" })

    /** The engine the speaker made, told it is ready as a phone's engine would after binding. */
    private fun engine(): ShadowTextToSpeech = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    /**
     * Sentence gets the lowercased text first and the original second; the callbacks report the
     * original.
     */
    private fun block(vararg text: String) = text.map { Sentence(it.lowercase(), it) }

    @Test fun sentencesQueueInOrderAskForMoreOnceAndEndAfterTheLastBlock() {
        speaker.start()
        speaker.enqueue(block("A", "B", "C", "D"))   // queued before the engine is ready
        val tts = engine()
        shadowOf(Looper.getMainLooper()).idle()
        // More text is asked for once, when two sentences are left, not again as the rest drain
        assertEquals(listOf("say A", "say B", "say C", "say D", "more"), events)
        events.clear()
        speaker.enqueue(block("E"))
        shadowOf(Looper.getMainLooper()).idle()
        // After a refill the count starts afresh, so the single sentence E is followed by another
        // "more".
        assertEquals(listOf("say E", "more"), events)
        // The page answers "no more" only after the last sentence has ended: read aloud still ends
        speaker.noMoreText()
        assertEquals("end", events.last())
        assertEquals(listOf("A", "B", "C", "D", "E"), tts.spokenTextList)
    }

    @After fun forget() = forgetPrefs()

    private fun useCloudVoice() {
        val prefs = Prefs.get(ApplicationProvider.getApplicationContext())
        prefs["ttsCloud"] = true; prefs["ttsCloudKey"] = StubServers.TTS_KEY; prefs["ttsCloudVoice"] = "en-GB-Standard-B"
        // Every clip the shadow MediaPlayer plays reports a 500 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    @Test fun aSentenceWhoseSynthesisFailedIsSynthesisedAgainOnResume() {
        useCloudVoice()
        fun until(what: String, cond: () -> Boolean) {
            // Up to 400 rounds, each advancing the main looper by 100 ms and sleeping 20 ms for
            // background work, before failing with the name of what was awaited.
            repeat(400) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
            throw AssertionError("timed out waiting for $what")
        }
        // Nothing listens on port 1, so the first synthesis fails and read-aloud holds.
        System.setProperty(Http.OUTSIDE_BASE, "http://127.0.0.1:1")
        try {
            speaker.start()
            speaker.enqueue(block("One."))
            // The error alone is not enough: playing must also be false, so resume() has a held
            // sentence to retry.
            until("the error") { events.any { it.startsWith("error") } && !speaker.playing }
            System.setProperty(Http.OUTSIDE_BASE, StubServers.start())
            speaker.resume()
            until("the sentence") { "say One." in events }
        } finally { System.clearProperty(Http.OUTSIDE_BASE) }
    }

    @Test fun withACloudKeyEachSentenceIsSynthesisedAndPlayedInTurn() {
        System.setProperty(Http.OUTSIDE_BASE, StubServers.start())
        try {
            // For de-DE the voice list from the StubServers address has four voices.
            assertEquals(4, Speaker.cloudVoices(StubServers.TTS_KEY, "de-DE").size)
            useCloudVoice()
            val clips = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "tts")
            var audio = ByteArray(0)
            speaker.start()
            speaker.enqueue(block("One.", "Two."))
            for (i in 0 until 400) {
                // Stops once three events are in: the two sentences and the request for more
                // between them.
                if (events.size >= 3) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // The clip is read while the loop runs and kept once at least four bytes long,
                // since the bytes are checked only after the loop.
                clips.listFiles()?.firstOrNull()?.let { if (audio.size < 4) audio = it.readBytes() }
                Thread.sleep(20)
            }
            assertEquals(listOf("say One.", "more", "say Two."), events.take(3))
            // An MP3 from the replacement: an ID3 tag or a frame sync
            assertTrue(String(audio, 0, 3) == "ID3" || audio[0] == 0xFF.toByte())
        } finally { System.clearProperty(Http.OUTSIDE_BASE) }
    }
}
