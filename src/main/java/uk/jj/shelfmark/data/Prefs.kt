/*
 * Holds the app's settings in one SharedPreferences file behind a process-wide singleton, along
 * with the built-in reader themes, font names and highlight colours. Each getter reads its key
 * with a default on every access, so no setting values are cached in the object. Writes through
 * the set operators save with apply() and then increment a StateFlow counter that observers can
 * collect. Writes made directly on sp leave that counter alone. Drive folders are stored as a JSON
 * string, and theme() builds the custom theme from stored colours.
 */
package uk.jj.shelfmark.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reserved theme name that is not in THEMES, so themeByName() would return the first theme for it;
 * theme() checks for it first.
 */
const val CUSTOM_THEME = "Custom"

/**
 * Built-in themes, where the first entry is the fallback for unknown names; the last argument is
 * the same dark flag that customTheme() derives from luminance.
 */
val THEMES: List<ReaderTheme> = listOf(
    ReaderTheme("White", "#ffffff", "#1b1b1b", "#1a5fb4", false),
    ReaderTheme("Paper", "#f8f4ea", "#2a2622", "#8a4b12", false),
    ReaderTheme("Sepia", "#f6efdf", "#3b2f22", "#8a4b12", false),
    ReaderTheme("Mint", "#dcecdc", "#1f2e22", "#1a5fb4", false),
    ReaderTheme("Grey", "#e4e4e2", "#222222", "#1a5fb4", false),
    ReaderTheme("Dark", "#1c1c1e", "#d6d3cc", "#8ab4f8", true),
    ReaderTheme("Dusk", "#232a35", "#c9d0da", "#8ab4f8", true),
    ReaderTheme("Forest", "#18221c", "#c3cfc2", "#8ab4f8", true),
    ReaderTheme("Black", "#000000", "#b8b5ae", "#8ab4f8", true),
    ReaderTheme("Amber", "#000000", "#d89a2b", "#8ab4f8", true)
)

/**
 * The fontFamily default, Literata, is the first entry.
 */
val FONTS: List<String> = listOf(
    "Literata", "EB Garamond", "Merriweather", "Lora", "Libre Baskerville",
    "Atkinson Hyperlegible", "OpenDyslexic", "serif", "sans-serif", "monospace"
)

// Highlight colour names with their ARGB values.
val HIGHLIGHT_COLORS: List<Pair<String, Long>> = listOf(
    "yellow" to 4294956544L,
    "green" to 4283222116L,
    "blue" to 4283474175L,
    "pink" to 4294928790L,
    "orange" to 4294940200L
)

/** Looks up a built-in theme by name, falling back to the first one. */
fun themeByName(name: String): ReaderTheme =
    THEMES.firstOrNull { it.name == name } ?: THEMES[0]

/**
 * The constructor is private, so the single instance is obtained through get().
 */
class Prefs private constructor(context: Context) {
    companion object {
        @Volatile private var instance: Prefs? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each building one. Only the
         * application context is kept, so the singleton does not hold on to an Activity.
         */
        fun get(context: Context): Prefs =
            instance ?: synchronized(this) { instance ?: Prefs(context.applicationContext).also { instance = it } }
    }

    val sp: SharedPreferences =
        context.getSharedPreferences("shelfmark", Context.MODE_PRIVATE)

    // Bumped on every set() so collectors see that a setting changed.
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    /**
     * Always increments, so the StateFlow value changes and emits on every write, even when the
     * stored value is unchanged.
     */
    private fun bump() { _version.value = _version.value + 1 }
    /**
     * apply() updates the in-memory map at once and writes to disk in the background; bump() runs
     * afterwards, so a collector that reads a getter sees the new value.
     */
    operator fun set(k: String, v: String) { sp.edit().putString(k, v).apply(); bump() }
    operator fun set(k: String, v: Boolean) { sp.edit().putBoolean(k, v).apply(); bump() }
    operator fun set(k: String, v: Int) { sp.edit().putInt(k, v).apply(); bump() }
    operator fun set(k: String, v: Float) { sp.edit().putFloat(k, v).apply(); bump() }
    operator fun set(k: String, v: Long) { sp.edit().putLong(k, v).apply(); bump() }
    fun str(k: String, d: String = "") = sp.getString(k, d) ?: d
    fun bool(k: String, d: Boolean) = sp.getBoolean(k, d)
    fun int(k: String, d: Int) = sp.getInt(k, d)
    fun float(k: String, d: Float) = sp.getFloat(k, d)
    fun long(k: String, d: Long = 0L) = sp.getLong(k, d)

    // Reader
    val fontSize get() = int("fontSize", 18)
    val fontFamily get() = str("fontFamily", "Literata")
    val lineHeight get() = float("lineHeight", 1.5f)
    val sideMargin get() = int("sideMargin", 7)
    val paraSpacing get() = float("paraSpacing", 0.6f)
    val justify get() = bool("justify", true)

    /** Stable per-install id. */
    val deviceId: String get() {
        // Generated and saved the first time no id is stored; this direct edit does not bump
        // version.
        var d = str("deviceId")
        if (d.isEmpty()) {
            d = UUID.randomUUID().toString()
            sp.edit().putString("deviceId", d).apply()
        }
        return d
    }

    /**
     * Google Drive folders to scan for books. Stored as a JSON array of {id,name}
     * and exposed as pairs. Falls back to the older single-root keys when unset.
     */
    var driveFolders: List<Pair<String, String>>
        get() {
        // Example: with no driveFolders but driveRootId "abc" and a blank driveRootName, the
        // result is [("abc", "Folder")].
        val raw = str("driveFolders", "")
        if (raw.isBlank()) {
            val id = str("driveRootId", "")
            if (id.isNotBlank()) {
                val nm = str("driveRootName", "")
                return listOf(id to (if (nm.isBlank()) "Folder" else nm))
            }
            return emptyList()
        }
        // Malformed JSON or an entry without "id" yields an empty list instead of throwing, and a
        // missing name becomes an empty string through optString.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                o.getString("id") to o.optString("name")
            }
        }.getOrDefault(emptyList())
    }

        set(list) {
        // distinctBy keeps the first pair for each id, so [("a","X"),("a","Y")] stores only
        // ("a","X").
        val arr = JSONArray()
        // de-dupe by id
        list.distinctBy { it.first }.forEach {
            arr.put(JSONObject().put("id", it.first).put("name", it.second))
        }
        // Removing the old single-root keys means the getter never falls back to them again; even
        // an empty list is stored as "[]", which is not blank.
        sp.edit().remove("driveRootId").remove("driveRootName").apply()
        set("driveFolders", arr.toString())
    }

    val driveIndexedAt get() = long("driveIndexedAt")

    /** Google Books lookups are paused until this time. */
    val googleBooksPausedUntil get() = long("gbPausedUntil")

    val hyphenate get() = bool("hyphenate", true)
    val pageTurn get() = str("pageTurn", "slide")
    val tapLayout get() = str("tapLayout", "sides")
    val volumeKeys get() = bool("volumeKeys", false)
    var sort: String
        get() = str("sort", "recent")
        set(v) = set("sort", v)
    val readingSpeed get() = float("readingSpeed", 1.0f)

    /** Text-to-speech settings. */
    val ttsEngine get() = str("ttsEngine", "")
    val ttsVoice get() = str("ttsVoice", "")

    val ttsRate get() = float("ttsRate", 1.0f)
    val ttsPitch get() = float("ttsPitch", 1.0f)

    // Cloud voice
    val ttsCloud get() = bool("ttsCloud", false)
    val ttsCloudKey get() = str("ttsCloudKey", "")
    val ttsCloudVoice get() = str("ttsCloudVoice", "en-GB-Neural2-B")

    // Auto advance
    val autoSpeed get() = int("autoSpeed", 30)

    // Blue light filter
    val warm get() = bool("warm", false)
    val warmLevel get() = float("warmLevel", 0.35f)

    val keepAwake get() = bool("keepAwake", true)

    // Reading goal
    val goalOn get() = bool("goalOn", true)
    val goalMinutes get() = int("goalMinutes", 20)

    // Yearly goal (0 by default).
    val yearGoal get() = int("yearGoal", 0)

    // Show PDFs in the library (on by default).
    val showPdfs get() = bool("showPdfs", true)

    // PDF viewer toggles
    val pdfSearch get() = bool("pdfSearch", true)
    val invertPdf get() = bool("invertPdf", false)
    val pdfZoom get() = str("pdfZoom", "fit-width")
    val lockRotation get() = bool("lockRotation", false)
    val screenPages get() = bool("screenPages", true)
    val ruler get() = bool("ruler", false)

    // Theme names used in light and dark mode.
    val themeLight get() = str("themeLight", "White")
    val themeDark get() = str("themeDark", "Dark")

    // User-chosen custom colours used when the reading theme is "Custom".
    val customBg get() = str("customBg", "#f3ead7")
    val customFg get() = str("customFg", "#2e2a24")

    // Ruler band
    val rulerHeight get() = int("rulerHeight", 56)
    val rulerPos get() = float("rulerPos", 0.4f)

    // App theme override, empty by default.
    val themeOverride get() = str("themeOverride", "")

    // Sync
    val syncOn get() = bool("syncOn", false)
    val driveOn get() = bool("driveOn", false)
    val wifiOnly get() = bool("wifiOnly", true)
    val brightness get() = float("brightness", -1f)
    val edgeBrightness get() = bool("edgeBrightness", true)
    val footProgress get() = bool("footProgress", true)
    val footChapter get() = bool("footChapter", true)
    val footClock get() = bool("footClock", false)
    val btKeys get() = bool("btKeys", true)
    val lastScan get() = long("lastScan")
    val lastSync get() = long("lastSync")
    val lastSyncError get() = str("lastSyncError")

    val onboarded get() = bool("onboarded", false)

    // Library view
    var gridView: Boolean
        get() = bool("gridView", true)   // grid by default
        set(v) = set("gridView", v)
    
    /**
     * Builds the Custom theme from stored colours. An unparsable customBg falls back to a fixed
     * colour for the luminance test only, and the stored string is still passed through. Example:
     * "#000000" has luminance 0, so dark is true and it gets the accent the built-in dark themes
     * use; "#ffffff" has luminance 1 and is treated as light.
     */
    fun customTheme(): ReaderTheme {
        val bg = runCatching { Color.parseColor(customBg) }.getOrDefault(0xFFF3EAD7.toInt())
        val dark = ColorUtils.calculateLuminance(bg) < 0.35
        return ReaderTheme(CUSTOM_THEME, customBg, customFg, if (dark) "#8ab4f8" else "#1a5fb4", dark)
    }

    /**
     * Other names resolve through themeByName, so an unknown name returns the first theme.
     */
    fun theme(name: String): ReaderTheme =
        if (name == CUSTOM_THEME) customTheme() else themeByName(name)

    /**
     * Custom is appended last, so the built-in themes keep their THEMES positions.
     */
    fun allThemes(): List<ReaderTheme> = THEMES + customTheme()
}
