package uk.jj.shelfmark.reader

import java.util.Locale

/**
 * Turns the cryptic identifiers Android hands back for its text-to-speech voices
 * ("en-gb-x-gbb-local", "en-gb-x-fisf-network") into names a person can read, and sorts them.
 *
 * Works on plain data only, no Android types in or out.
 */
object VoiceNames {

    /** What the platform knows about a voice: its id, its locale and whether it is online. */
    data class Raw(val id: String, val locale: Locale, val online: Boolean)

    /**
     * One selectable row. [language] is the display name for the voice's locale; [title] is
     * "Standard voice" or "Voice N".
     */
    data class Label(
        val id: String,
        val locale: Locale,
        val language: String,
        val title: String,
        val online: Boolean,
    ) {
        /**
         * The text depends only on [online], so it tells the two forms of one speaker apart.
         */
        val detail: String
            get() = if (online) "Online · needs internet, sounds a little smoother"
                    else "On this phone · works without internet"

        /** The voice in one line. */
        val summary: String get() = "$language · $title" + if (online) " (online)" else ""
    }

    /**
     * Numbering restarts for each locale. For example, "en-gb-x-gbb-local", "en-gb-x-gbb-network"
     * and "en-gb-x-fis-local" give the speakers ["en-gb-x-fis", "en-gb-x-gbb"], so fis is Voice 1
     * and both gbb forms are Voice 2. In the sort, false orders before true, so matching locales
     * and downloaded voices come first. An empty input gives an empty list.
     */
    fun label(voices: List<Raw>, device: Locale = Locale.getDefault()): List<Label> =
        voices.groupBy { it.locale }
            .flatMap { (locale, forLocale) ->
                val language = locale.getDisplayName(device).ifBlank { locale.toLanguageTag() }
                // `speaker` is the id without its "-local"/"-network" tail ("en-gbb-local" →
                // "en-gbb"); a voice whose speaker ends "-language"/"-default" is the standard
                // voice for the language and gets index 0, the others are numbered from 1.
                val speakers = forLocale
                    .filterNot { isStandard(it.id) }
                    .map { speaker(it.id) }.distinct().sorted()
                // The order of voices within one locale is kept here; the final order comes from
                // the sort.
                forLocale.map {
                    // The index is never 0 for a non-standard voice, because its speaker is always
                    // in `speakers`.
                    val index = if (isStandard(it.id)) 0
                                else speakers.indexOf(speaker(it.id)) + 1
                    // The index travels with the label so the sort can order by voice number; it
                    // is dropped afterwards.
                    Label(
                        id = it.id,
                        locale = locale,
                        language = language,
                        title = if (index == 0) "Standard voice" else "Voice $index",
                        online = it.online,
                    ) to index
                }
            }
            // The device's language first, within it the device's country; then by language name,
            // voice number, downloaded before online, and id.
            .sortedWith(compareBy({ it.first.locale.language != device.language },
                                  { it.first.locale.language == device.language &&
                                    it.first.locale.country != device.country },
                                  { it.first.language },
                                  { it.second },
                                  { it.first.online },
                                  { it.first.id }))
            .map { it.first }

    /** A short sentence to preview a voice in its own language. */
    fun sample(locale: Locale): String = when (locale.language) {
        "en" -> "Hello. This is my voice, and this is how your book will sound."
        "de" -> "So klinge ich, wenn ich Ihr Buch vorlese."
        "nl" -> "Zo klink ik als ik je boek voorlees."
        "fr" -> "Voici comment je lis votre livre."
        "es" -> "Así sueno cuando leo tu libro."
        "pt" -> "É assim que eu leio o seu livro."
        "it" -> "Ecco come leggo il tuo libro."
        "pl" -> "Tak brzmię, gdy czytam twoją książkę."
        // Any other language plays its own name.
        else -> locale.getDisplayName(locale)
    }

    /** The id without its "-local"/"-network" tail, in lower case. */
    internal fun speaker(id: String): String = SUFFIX.replace(id, "").lowercase()

    /** Whether the id names the standard voice, its speaker ending in "-language" or "-default". */
    internal fun isStandard(id: String): Boolean =
        speaker(id).endsWith("-language") || speaker(id).endsWith("-default")

    // Matches the "-local"/"-network" tail, so both forms of a voice share one speaker.
    private val SUFFIX = Regex("-(local|network)$")
}
