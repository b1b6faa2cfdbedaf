/*
 * Records reading time per calendar day in private shared preferences and syncs it between
 * devices. add turns milliseconds into whole seconds for today's own key, and export sends recent
 * own days as day to deviceId to seconds. merge combines two such payloads, and apply writes a
 * merged payload back into the local keys. seconds, streak and allDays read own plus other-device
 * totals.
 */
package uk.jj.shelfmark.data

import android.content.Context
import org.json.JSONObject
import java.time.LocalDate

// Per-day reading seconds: "d:<date>" holds this device's total, "o:<date>" the sum of all other devices.
object ReadingLog {
    private const val KEEP_DAYS = 400L
    /**
     * Sub-second remainder kept in memory between add calls, so 1500 ms then 700 ms records 1 s
     * each time with 200 ms left over.
     */
    private var carryMs = 0L

    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("reading_log", Context.MODE_PRIVATE)

    private fun today() = LocalDate.now().toString()

    @Synchronized
    fun add(ctx: Context, ms: Long) {
        if (ms <= 0) return
        carryMs += ms
        val s = (carryMs / 1000).toInt()
        if (s <= 0) return
        carryMs -= s * 1000L
        val key = "d:" + today()
        val e = sp(ctx)
        // @Synchronized keeps this read-modify-write from losing seconds when add runs
        // concurrently.
        e.edit().putInt(key, e.getInt(key, 0) + s).apply()
        Prefs.get(ctx).set("readingTick", System.currentTimeMillis())
    }

    fun allDays(ctx: Context): Map<LocalDate, Int> {
        val out = HashMap<LocalDate, Int>()
        for ((k, v) in sp(ctx).all) {
            if (v !is Int || v <= 0) continue
            if (!(k.startsWith("d:") || k.startsWith("o:"))) continue
            // Keys whose suffix is not an ISO date are skipped, and a day's own and other totals
            // are summed.
            val d = runCatching { LocalDate.parse(k.substring(2)) }.getOrNull() ?: continue
            out[d] = (out[d] ?: 0) + v
        }
        return out
    }

    fun apply(ctx: Context, incoming: JSONObject?) {
        incoming ?: return
        val own = Prefs.get(ctx).deviceId
        val e = sp(ctx)
        val ed = e.edit()
        var changed = false
        val days = incoming.keys()
        while (days.hasNext()) {
            val day = days.next()
            val perDevice = incoming.optJSONObject(day) ?: continue
            var other = 0
            val devs = perDevice.keys()
            while (devs.hasNext()) {
                val d = devs.next()
                if (d == own) continue
                other += perDevice.optInt(d, 0)
            }
            val mine = perDevice.optInt(own, 0)
            // Remote data only raises the own total, never lowers it. The other total is replaced
            // whenever it differs, because it is recomputed from the whole payload.
            if (mine > e.getInt("d:$day", 0)) {
                ed.putInt("d:$day", mine); changed = true
            }
            if (other != e.getInt("o:$day", 0)) {
                ed.putInt("o:$day", other); changed = true
            }
        }
        if (changed) {
            ed.apply()
            Prefs.get(ctx).set("readingTick", System.currentTimeMillis())
        }
    }

    fun export(ctx: Context): JSONObject {
        val own = Prefs.get(ctx).deviceId
        val cutoff = LocalDate.now().minusDays(KEEP_DAYS).toString()
        val out = JSONObject()
        for ((k, v) in sp(ctx).all) {
            if (!k.startsWith("d:") || v !is Int || v <= 0) continue
            // ISO dates order correctly as strings, so days before the cutoff are left out.
            if (k.substring(2) < cutoff) continue
            out.put(k.substring(2), JSONObject().put(own, v))
        }
        return out
    }

    fun merge(a: JSONObject?, b: JSONObject?): JSONObject {
        val out = JSONObject()
        for (src in listOf(a, b)) {
            src ?: continue
            val days = src.keys()
            while (days.hasNext()) {
                val day = days.next()
                val perDevice = src.optJSONObject(day) ?: continue
                val dst = out.optJSONObject(day) ?: JSONObject().also { out.put(day, it) }
                val devs = perDevice.keys()
                while (devs.hasNext()) {
                    val d = devs.next()
                    // Takes the per-device maximum, not the sum, so merging {A:30} with
                    // {A:50,B:10} gives {A:50,B:10}.
                    dst.put(d, maxOf(dst.optInt(d, 0), perDevice.optInt(d, 0)))
                }
            }
        }
        return out
    }

    fun seconds(ctx: Context, day: String): Int {
        val e = sp(ctx)
        return e.getInt("d:$day", 0) + e.getInt("o:$day", 0)
    }

    fun secondsToday(ctx: Context) = seconds(ctx, today())

    fun streak(ctx: Context): Int {
        var d = LocalDate.now()
        // Today under a minute does not break the streak yet, so counting starts from yesterday.
        if (seconds(ctx, d.toString()) < 60) d = d.minusDays(1)
        var n = 0
        while (n < 3650 && seconds(ctx, d.toString()) >= 60) {
            n++; d = d.minusDays(1)
        }
        return n
    }
}
