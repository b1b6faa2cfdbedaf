/*
 * Reads a queue of sentences aloud, either through the platform TextToSpeech engine or, when the
 * cloud setting and key are both present, by posting each sentence to Google Cloud Text-to-Speech
 * and playing the returned MP3 with MediaPlayer. Callers add blocks with enqueue, and the queue's
 * head is the sentence being spoken. When two or fewer sentences remain, onNeedMore fires once
 * until enqueue or noMoreText resets the request flag. After noMoreText, an empty queue triggers
 * onFinished. Engine callbacks are posted to the main looper, and cloud coroutines run on the main
 * dispatcher, with only synthesis on IO.
 */
package uk.jj.shelfmark.reader

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.lookup.Http
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Speaks sentences with the phone's text-to-speech engine, or with Google Cloud
 * Text-to-Speech when a cloud key is set.
 */
class Speaker(
    private val context: Context,
    private val onSentence: (Sentence) -> Unit,
    private val onNeedMore: () -> Unit,
    private val onFinished: () -> Unit,
    private val onError: (String) -> Unit
) {
    private val prefs = Prefs.get(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; shutdown cancels the whole
     * scope at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var tts: TextToSpeech? = null
    private var ready = false
    var playing = false; private set
    /**
     * Holds the sentences not yet finished. The head is the one playing, so skip, finished and the
     * cloud completion listener all remove from the front.
     */
    private val queue = ArrayList<Sentence>()
    /**
     * Guards onNeedMore so it fires once per low-water mark rather than on every finished
     * sentence.
     */
    private var requestedMore = false
    private var endOfBook = false

    // --- cloud voices (Google Cloud Text-to-Speech, mp3 via MediaPlayer) ---
    private var player: MediaPlayer? = null
    private var cloudIndex = 0
    /**
     * Pending or finished synthesis per sentence, keyed by Sentence itself. Entries leave on
     * completion, on failure, or when stop or restartCurrent clears them.
     */
    private val audio = HashMap<Sentence, Deferred<File?>>()
    /**
     * Read on every access, so changing the preference switches mode at the next call.
     */
    private val cloud: Boolean get() = prefs.ttsCloud && prefs.ttsCloudKey.isNotBlank()

    fun start() {
        playing = true
        // In cloud mode start only sets playing. Playback begins when enqueue or resume calls
        // playCloud.
        if (cloud) return // no engine to initialise; cloud synthesises per sentence
        if (tts != null) return
        val engine = prefs.ttsEngine.ifBlank { null }
        // A blank engine preference passes null, which selects the default engine. Initialisation
        // is asynchronous, so until ready is set, enqueue only stores sentences, and the listener
        // below feeds the whole queue.
        tts = TextToSpeech(context.applicationContext, TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                applyVoice()
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String) {
                        // The utterance id is looked up in the queue. If that sentence has already
                        // been removed, nothing is reported.
                        main.post { queue.firstOrNull { it.id == id }?.let(onSentence) }
                    }
                    override fun onDone(id: String) { main.post { finished(id) } }
                    // Errors count as done, so a failing utterance still advances the queue.
                    @Deprecated("") override fun onError(id: String) { main.post { finished(id) } }
                })
                feedSystem(queue)
            } else {
                onError("No text-to-speech engine is available on this phone")
            }
        }, engine)
    }

    fun stop() {
        playing = false
        queue.clear(); requestedMore = false; endOfBook = false
        tts?.stop()
        player?.release(); player = null
        audio.values.forEach { it.cancel() }; audio.clear()
    }

    fun pause() {
        // Keeps the queue. The engine drops its pending utterances, so resume re-feeds from the
        // head and restarts that sentence; the cloud player keeps its position.
        playing = false
        tts?.stop()
        player?.pause()
    }

    fun resume() {
        playing = true
        if (cloud) {
            // Resume the held sentence from its position, or start the queue.
            val p = player
            // No player means nothing is held, for example after skip or a failed synthesis, so
            // playback restarts from the queue head.
            if (p != null) p.start() else playCloud()
        } else if (ready) {
            applyVoice()
            feedSystem(queue)
        } else start()
        maybeAskForMore()
    }

    fun shutdown() {
        // Clears the queue and player before cancelling the scope and releasing the engine, then
        // removes the cached clips.
        stop(); scope.cancel(); tts?.shutdown(); tts = null; ready = false
        try { File(context.cacheDir, "tts").deleteRecursively() } catch (_: Throwable) {}
    }

    fun skip() {
        if (queue.isEmpty()) return
        if (cloud) {
            // Releasing first means the old clip's completion listener never runs, so it cannot
            // remove a second sentence.
            player?.release(); player = null
            queue.removeAt(0)
            playCloud()
        } else {
            // stop flushes every queued utterance, not just the current one, so the rest of the
            // queue is fed again.
            tts?.stop()
            queue.removeAt(0)
            if (playing) feedSystem(queue)
        }
        maybeAskForMore()
    }

    fun enqueue(block: List<Sentence>) {
        // A new block answers the earlier request, so the next low-water mark may ask again.
        requestedMore = false
        queue.addAll(block)
        if (!playing) return
        if (cloud) {
            prefetch()
            // If a clip is already playing, its completion listener moves on to the new sentences.
            if (player == null) playCloud()
        } else if (ready) feedSystem(block)
    }

    fun noMoreText() {
        endOfBook = true
        requestedMore = false
        // The answer may come after the last queued sentence has ended; then nothing else ends it.
        maybeAskForMore()
    }

    /** Stop, re-apply the current voice, and speak the queue again from the start. */
    fun restartCurrent() {
        if (!playing) return
        if (cloud) {
            // Restart the held sentence — re-fetch with the new voice and play from the start.
            player?.release(); player = null
            // Clips already synthesised use the old voice, so they are cancelled and fetched
            // again.
            audio.values.forEach { it.cancel() }; audio.clear()
            prefetch()
            playCloud()
            return
        }
        tts?.stop()
        applyVoice()
        feedSystem(queue)
    }

    fun applyVoice() {
        val t = tts ?: return
        t.setSpeechRate(prefs.ttsRate)
        t.setPitch(prefs.ttsPitch)
        // The voice list is read inside runCatching. If the saved name is not found, the engine
        // keeps its current voice.
        val chosen = runCatching { t.voices?.firstOrNull { it.name == prefs.ttsVoice } }.getOrNull()
        if (chosen != null) t.setVoice(chosen)
    }

    /** Locale of the voice the engine is actually using. */
    fun currentVoiceLocale(): Locale? = runCatching { tts?.voice?.locale }.getOrNull()

    fun voices(): List<Voice> = runCatching {
        tts?.voices?.toList().orEmpty()
            .sortedWith(compareBy({ it.locale.displayName }, { it.name }))
    }.getOrDefault(emptyList())

    fun engines(): List<TextToSpeech.EngineInfo> = tts?.engines.orEmpty()

    private fun feedSystem(sentences: List<Sentence>) {
        val t = tts ?: return
        // QUEUE_ADD appends behind anything still speaking. The sentence id doubles as the
        // utterance id that the progress callbacks map back to the queue.
        sentences.forEach { s ->
            t.speak(s.text, TextToSpeech.QUEUE_ADD, Bundle(), s.id)
        }
    }

    private fun finished(id: String) {
        // Removes everything up to and including the finished id. For example, with queue [a,b,c],
        // done "b" removes a and b. An id no longer queued, such as after stop, removes nothing.
        val idx = queue.indexOfFirst { it.id == id }
        if (idx >= 0) repeat(idx + 1) { queue.removeAt(0) }
        maybeAskForMore()
    }

    private fun maybeAskForMore() {
        if (queue.isEmpty() && endOfBook) { onFinished(); return }
        // With three queued sentences nothing happens. Once one finishes, the size is two and one
        // request goes out.
        if (queue.size <= 2 && !requestedMore && !endOfBook) {
            requestedMore = true
            onNeedMore()
        }
    }

    // --- cloud: synthesise each sentence off-thread, play sequentially, prefetch ahead ---
    private fun playCloud() {
        val s = queue.firstOrNull() ?: return
        if (!playing) return
        prefetch()
        scope.launch {
            val file = audio[s]?.await()
            // The user may have paused, skipped or restarted while awaiting, so a stale coroutine
            // abandons its clip.
            if (!playing || queue.firstOrNull() != s) return@launch
            // Null means synthesis failed and prefetch already reported it and dropped the entry,
            // so playback holds here and resume synthesises again.
            if (file == null) { pause(); return@launch }
            onSentence(s)
            player = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener {
                    it.release(); player = null
                    file.delete(); audio.remove(s)
                    // The head is removed only if it is still this sentence, so a queue changed
                    // meanwhile is not shortened wrongly.
                    if (queue.firstOrNull() == s) queue.removeAt(0)
                    maybeAskForMore()
                    playCloud()
                }
                prepare(); start()
            }
        }
    }

    private fun prefetch() {
        // Synthesises at most the first three queued sentences ahead, skipping any already
        // pending, so the next clip is usually ready when the current one ends. A failure reports
        // the error and yields null, and leaves the cache so the next prefetch tries it again.
        queue.take(3).forEach { s -> if (s !in audio) audio[s] = scope.async(Dispatchers.IO) { try { synth(s) } catch (e: Exception) { withContext(Dispatchers.Main) { audio.remove(s); onError("Online voice failed: ${e.message}") }; null } } }
    }

    private fun synth(s: Sentence): File {
        val name = prefs.ttsCloudVoice
        // Builds the language from the first two hyphen parts of the voice name, e.g.
        // "en-GB-Standard-A" gives "en-GB". A blank name yields a blank string, so "en-GB" is
        // used.
        val lang = name.split("-").take(2).joinToString("-").ifBlank { "en-GB" }
        // The rate is clamped to 0.25–4.0. Pitch maps the local multiplier to ±20 around zero: 1.0
        // gives 0 and 1.5 gives 5.
        val body = JSONObject()
            .put("input", JSONObject().put("text", s.text))
            .put("voice", JSONObject().put("languageCode", lang).put("name", name))
            .put("audioConfig", JSONObject().put("audioEncoding", "MP3")
                .put("speakingRate", prefs.ttsRate.toDouble().coerceIn(0.25, 4.0))
                .put("pitch", ((prefs.ttsPitch - 1f) * 10).toDouble().coerceIn(-20.0, 20.0)))
        val req = Request.Builder()
            .url("https://texttospeech.googleapis.com/v1/text:synthesize?key=${prefs.ttsCloudKey}")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // Runs synchronously, so it is only called from the IO coroutine in prefetch.
        Http.client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Uses the JSON error.message when the body has one, otherwise the HTTP status
                // code.
                val msg = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrDefault("HTTP ${r.code}")
                throw IOException(msg)
            }
            // The Base64 audioContent is written to a nanoTime-named MP3 under cache/tts. The
            // completion listener deletes it after playback.
            val bytes = Base64.decode(JSONObject(text).getString("audioContent"), Base64.DEFAULT)
            val dir = File(context.cacheDir, "tts").apply { mkdirs() }
            return File(dir, "${System.nanoTime()}.mp3").apply { outputStream().use { it.write(bytes) } }
        }
    }

    companion object {
        /** List the voice names Google Cloud TTS offers for a language. */
        fun cloudVoices(key: String, lang: String): List<String> {
            val req = Request.Builder()
                .url("https://texttospeech.googleapis.com/v1/voices?key=$key&languageCode=$lang").build()
            // Blocks the calling thread. A non-success status throws IOException, and a missing
            // voices array returns an empty list.
            val body = Http.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                JSONObject(r.body?.string() ?: "{}")
            }
            val arr = body.optJSONArray("voices") ?: return emptyList()
            return buildList { for (i in 0 until arr.length()) add(arr.getJSONObject(i).getString("name")) }.sorted()
        }
    }
}
