package uk.jj.shelfmark.data

import android.content.Context
import androidx.room.withTransaction
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Counts what you read: time in foreground, words (~6 chars each) and
 *  pages (~300 words each) in the book that was open. Everything goes to Room
 *  per day/hour/md5/device. Sync merges per-book maxima, never additive. */
object ReadingStats {

    const val WORDS_PER_PAGE = 300
    const val CHARS_PER_WORD = 6f

    /**
     * SupervisorJob keeps one failed write from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val carryMs = HashMap<String, Long>()        // md5 -> leftover ms below one second
    private val carryChars = HashMap<String, Float>()    // md5 -> leftover characters below one word

    private fun write(ctx: Context, md5: String, seconds: Int = 0, words: Int = 0, pages: Int = 0) {
        val app = ctx.applicationContext
        // Day and hour are taken at call time, before the coroutine runs, so a delayed write still
        // lands in the slot when the reading happened.
        val day = LocalDate.now().toString()
        val hour = LocalTime.now().hour
        scope.launch {
            try {
                val db = AppDb.get(app)
                val dev = Prefs.get(app).deviceId
                db.withTransaction {
                    val dao = db.readLog()
                    // A zero return means no row exists for this slot yet; the transaction keeps
                    // the bump-then-insert pair atomic.
                    if (dao.bump(day, hour, md5, dev, seconds, words, pages) == 0)
                        dao.insert(ReadEntry(day, hour, md5, dev, seconds, words, pages))
                }
            } catch (_: Throwable) {}
        }
    }

    /** Characters read in a position span → words (>= 1 per commit, rest carries over). */
    fun addChars(ctx: Context, md5: String, chars: Float) {
        if (chars <= 0f || md5.isBlank()) return
        val words = synchronized(carryChars) {
            val v = (carryChars[md5] ?: 0f) + chars
            val w = (v / CHARS_PER_WORD).toInt()
            // Only whole words are written; the remainder carries per book, e.g. 20 chars gives 3
            // words and 2 chars carried.
            carryChars[md5] = v - w * CHARS_PER_WORD
            w
        }
        if (words > 0) write(ctx, md5, words = words)
    }

    /** Progress span over N pages = N pages of the book. */
    fun addPages(ctx: Context, md5: String, pages: Int) {
        if (pages > 0 && md5.isNotBlank()) write(ctx, md5, pages = pages)
    }

    /** Elapsed reading time: whole seconds accumulate per book, fraction carryover. */
    fun addTime(ctx: Context, md5: String, ms: Long) {
        if (ms <= 0 || md5.isBlank()) return
        val sec = synchronized(carryMs) {
            val v = (carryMs[md5] ?: 0L) + ms
            // E.g. 2500 ms writes 2 seconds and carries 500 ms to the next call for this book.
            carryMs[md5] = v % 1000L
            (v / 1000L).toInt()
        }
        if (sec > 0) write(ctx, md5, seconds = sec)
    }

    // --- sync ---

    suspend fun apply(ctx: Context, incoming: JSONObject?) {
        if (incoming == null) return
        val db = AppDb.get(ctx)
        val dao = db.readLog()
        val existing = dao.all().associateBy { "${it.day}|${it.hour}|${it.md5}|${it.device}" }
        val updates = ArrayList<ReadEntry>()
        for (device in incoming.keys()) {
            val rows = incoming.optJSONArray(device) ?: continue
            for (i in 0 until rows.length()) {
                val row = rows.optJSONArray(i) ?: continue
                val e = ReadEntry(
                    day = row.optString(0), hour = row.optInt(1), md5 = row.optString(2),
                    device = device,
                    seconds = row.optInt(3), words = row.optInt(4), pages = row.optInt(5))
                // Rows need an ISO yyyy-MM-dd day, the ten-character form LocalDate.toString
                // writes.
                if (e.day.length != 10 || e.md5.isBlank()) continue
                val ex = existing["${e.day}|${e.hour}|${e.md5}|$device"]
                // Skip rows where no count grows; taking maxima makes re-applying the same sync a
                // no-op.
                if (ex != null && e.seconds <= ex.seconds && e.words <= ex.words && e.pages <= ex.pages)
                    continue
                updates.add(e.copy(
                    seconds = maxOf(e.seconds, ex?.seconds ?: 0),
                    words = maxOf(e.words, ex?.words ?: 0),
                    pages = maxOf(e.pages, ex?.pages ?: 0)))
            }
        }
        if (updates.isNotEmpty()) dao.put(updates)
    }

    private const val KEEP_DAYS = 400L

    /** Only our own slice, only the last KEEP_DAYS days. */
    suspend fun export(ctx: Context): JSONObject {
        val dev = Prefs.get(ctx).deviceId
        val rows = JSONArray()
        // ISO date strings sort in date order, so the cutoff can be passed as text.
        AppDb.get(ctx).readLog().own(dev, LocalDate.now().minusDays(KEEP_DAYS).toString()).forEach { r ->
            rows.put(JSONArray().put(r.day).put(r.hour).put(r.md5)
                .put(r.seconds).put(r.words).put(r.pages))
        }
        return JSONObject().put(dev, rows)
    }

    /** Sync merge of two files: per device and per day/hour/book, the maximum of each count. */
    fun merge(local: JSONObject?, remote: JSONObject?): JSONObject {
        val out = JSONObject()
        val devices = LinkedHashSet<String>()
        // Devices from both sides are kept, local ones first.
        listOf(local, remote).forEach { s -> s?.keys()?.let { while (it.hasNext()) devices.add(it.next()) } }
        for (dev in devices) {
            // aggregate per day|hour|md5 key first
            val books = LinkedHashMap<String, IntArray>()   // key -> [seconds, words, pages]
            for (src in listOf(local, remote)) {
                val rows = src?.optJSONArray(dev) ?: continue
                for (i in 0 until rows.length()) {
                    val r = rows.optJSONArray(i) ?: continue
                    val key = "${r.optString(0)}|${r.optInt(1)}|${r.optString(2)}"
                    val agg = books.getOrPut(key) { IntArray(3) }
                    agg[0] = maxOf(agg[0], r.optInt(3))
                    agg[1] = maxOf(agg[1], r.optInt(4))
                    agg[2] = maxOf(agg[2], r.optInt(5))
                }
            }
            val rows = JSONArray()
            for ((k, v) in books) {
                // The limit of 3 keeps any '|' after the hour inside the md5 part.
                val p = k.split("|", limit = 3)
                rows.put(JSONArray().put(p[0]).put(p[1].toInt()).put(p[2])
                    .put(v[0]).put(v[1]).put(v[2]))
            }
            out.put(dev, rows)
        }
        return out
    }

    /** Pages from words plus pages counted directly. */
    fun pages(words: Int, directPages: Int) = Math.round(words / WORDS_PER_PAGE.toFloat()) + directPages
}
