package uk.jj.shelfmark.lookup

import uk.jj.shelfmark.data.AuthorRaw
import java.text.Normalizer

/**
 * Groups the messy author strings stored on each book under the authors behind them:
 * one entry per person, with every spelling of their name folded into it.
 */
object AuthorTools {

    const val UNKNOWN = "Unknown author"

    // ── LETTER INDEX ──────────────────────────────────────────────────────────

    /** First-letter bucket: A–Z from the sort key, '#' for everything else. */
    fun letter(p: Person): Char =
        if (p.key.isEmpty()) '#'
        else p.sort.firstOrNull()?.takeIf { it in 'a'..'z' }?.uppercaseChar() ?: '#'

    /** Index of the first keyed person whose letter is at or after [c]; the last
     *  index (or 0) when there is none. */
    fun jumpIndex(people: List<Person>, c: Char): Int {
        // A character outside this string gives -1, so it matches the first keyed person.
        val n = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c)
        val fallback = (people.size - 1).coerceAtLeast(0)
        return people.indexOfFirst { p ->
            p.key.isNotEmpty() && "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter(p)) >= n
        }.takeIf { it >= 0 } ?: fallback
    }

    // ── SEARCH ────────────────────────────────────────────────────────────────

    /** Case-insensitive contains on the name; a keyed person is also reached through
     *  any of their raws, but only through a raw that names a single person. */
    fun listed(people: List<Person>, search: String): List<Person> {
        val q = search.trim()
        if (q.isEmpty()) return people
        return people.filter {
            it.name.contains(q, true) ||
                (it.key.isNotEmpty() && it.raws.any { r ->
                    r.contains(q, true) && split(r).size == 1
                })
        }
    }

    // ── PATTERNS AND WORD LISTS ───────────────────────────────────────────────

    private val MARKS = Regex("\\p{M}+")
    private val BRACKETS = Regex("[(\\[{][^)\\]}]*[)\\]}]")
    private val SPACES = Regex("\\s+")
    /**
     * A slash splits only with spaces on both sides, and "and" or "with" only as whole words, so
     * "Alexander" is never cut.
     */
    private val JOINS = Regex("\\s*(?:;|\\||&|\\s/\\s|\\s+and\\s+|\\s+with\\s+)\\s*")
    private val ET_AL = Regex(",?\\s+et\\.? al\\.?$")

    /** Name particles that belong with the surname, not with the forename. */
    private val PARTICLES = setOf(
        "de", "del", "della", "di", "da", "du", "des", "van", "von", "der", "den",
        "ter", "ten", "le", "la", "st", "bin", "ibn", "al", "el", "y",
    )

    /** Words that are not names at all — titles, honours, bodies. */
    private val SUFFIXES = setOf("jr", "sr", "ii", "iii", "iv", "phd", "md", "obe", "mbe", "cbe", "frs", "esq")
    private val TITLES = setOf("dr", "prof", "professor", "sir", "dame", "mr", "mrs", "ms")
    private val BODIES = setOf(
        "press", "publishing", "publishers", "publications", "books", "society",
        "institute", "university", "association", "editors", "staff", "team",
        "company", "inc", "ltd", "limited", "magazine", "geographic", "planet", "guides",
        "council", "museum", "library", "school", "college", "group", "foundation", "club",
        "bbc", "dk", "studio", "studios", "media", "entertainment", "games",
        "department", "ministry", "office", "organisation", "organization", "various", "anonymous",
    )

    /** Whole stored values that name no one and must never become authors.
     *  Exact lowercase match only. */
    private val NOT_A_NAME = setOf(
        "unknown", "unknown author", "n/a", "na", "none", "null", "author",
        "no author", "unnamed", "untitled", "-", "?",
    )

    /** Words that mark a title sitting in the author field. */
    private val TITLE_WORDS = setOf(
        "book", "ebook", "guide", "edition", "volume", "vol", "handbook", "manual",
        "chapter", "introduction", "pdf", "epub", "mobi",
    )

    /** Question openers that start titles; checked on the first word only. */
    private val ASKING = setOf("how", "why", "what", "when", "where")

    // Leading articles that, in a string of four or more words, mark a title.
    private val ARTICLES = setOf("the", "a", "an")

    /** Character offset where the surname starts in "Forename Surname", else 0. */
    fun surnameAt(name: String): Int {
        val words = words(name)
        if (words.size < 2 || words[0][0].isDigit()) return 0
        if (words.any { it.bare() in BODIES }) return 0
        // Trailing honours are not the surname.
        var last = words.size - 1
        // For "John Smith Jr", last drops to 1 and the offset is 5, so the surname part is "Smith
        // Jr"; last never drops below 1, so a forename always remains.
        while (last > 1 && words[last].bare() in SUFFIXES) last--
        // A particle directly ahead of the surname belongs to it.
        while (last > 1 && words[last - 1].bare() in PARTICLES) last--
        return words.take(last).sumOf { it.length + 1 }.coerceAtMost(name.length)
    }

    /** Sort key: surname end first, then the forenames; marks stripped, lowercased. */
    fun sortKey(name: String): String {
        val s = surnameAt(name)
        if (s == 0) return plain(name)
        // "Ludwig van Beethoven" sorts as "van beethoven, ludwig".
        return "${plain(name.substring(s))}, ${plain(name.substring(0, s).trim())}"
    }

    /**
     * Grouping identity. Marks, apostrophes and punctuation are dropped and the words
     * lowercased; a short all-capitals initialism ahead of the last word is split into
     * per-letter initials, so "JK Smith" and "J.K. Smith" both become "j k smith".
     * Trailing honours and leading titles are dropped while more than one word remains.
     */
    fun key(name: String): String {
        val m = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(MARKS, "").replace('.', ' ').replace('-', ' ')
            .replace(Regex("[\u0027\u2019`]"), "").replace(Regex("[^\\p{L}\\p{N} ]"), " ")
        val w = words(m)
        // In an all-capitals name every short word looks like an initialism, so
        // initialisms are only split when some word has lowercase.
        val shouting = w.none { it.any(Char::isLowerCase) }
        var parts = w.flatMapIndexed { i, s ->
            if (!shouting && i < w.size - 1 && s.length in 2..3 && s.all(Char::isUpperCase))
                s.map { it.lowercase() }
            else listOf(s.lowercase())
        }
        // Both loops stop at one word, so a name made only of a title or an honour still keeps a
        // key.
        while (parts.size > 1 && parts.last() in SUFFIXES) parts = parts.dropLast(1)
        while (parts.size > 1 && parts.first() in TITLES) parts = parts.drop(1)
        return parts.joinToString(" ")
    }

    /** True when a stored author string names no one. */
    fun junk(name: String): Boolean {
        val t = name.trim()
        if (t.isEmpty()) return true
        if (t.lowercase() in NOT_A_NAME) return true
        // No letters at all.
        if (t.none(Char::isLetter)) return true
        // Overlong strings and URLs name no one.
        if (t.length > 45 || t.contains("www.", true) || t.contains("http", true) || t.contains(".com", true)) return true
        val w = words(t).map { it.bare() }
        if (w.size >= 7) return true        // a quoted title, not a name
        if (w.any { it in TITLE_WORDS }) return true     // manual, guide, pdf…
        if (w.size >= 2 && w[0] in ASKING) return true
        // A leading article plus a long string is a title, not a name.
        if (w.size >= 4 && w[0] in ARTICLES && !t.startsWith("A.")) return true
        // A long string opening with a digit is a title.
        if (w.size >= 4 && w[0].firstOrNull()?.isDigit() == true) return true
        return false
    }

    /** One credit string → the people inside it. */
    fun split(raw: String): List<String> {
        // Bracketed parts are removed before whitespace is collapsed, then a trailing "et al" is
        // removed, then a leading "by ".
        val t = ET_AL.replace(SPACES.replace(BRACKETS.replace(raw, " "), " ").trim(), "")
            .removePrefix("by ").removePrefix("By ").trim()
        if (t.isEmpty()) return emptyList()
        val names = ArrayList<String>()
        for (chunk in t.split(JOINS)) {
            val parts = chunk.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            var i = 0
            while (i < parts.size) {
                val a = parts[i]
                // This advances i past a, so i now points at b; taking b as well needs one more
                // i++.
                val b = parts.getOrNull(++i)
                when {
                    // An honour after an earlier name is dropped.
                    isSuffix(a) && names.isNotEmpty() -> Unit
                    // A surname-like part followed by a ≤3-word part is
                    // "Surname, Forename[ Middles]": flip it into place.
                    b != null && surnameLike(a) && !isSuffix(b) &&
                        words(b).size <= 3 -> {
                        // For example, "Smith, John" becomes "John Smith"; the i++ skips the
                        // forename that was just used.
                        names += "$b $a"; i++
                    }
                    else -> names += a
                }
            }
        }
        // "A and B C": a lone forename shares the second name's surname.
        if (names.size == 2) {
            val first = names[0]; val second = names[1]
            if (words(first).size == 1 && words(second).size == 2 &&
                Regex("\\s(and|&)\\s", RegexOption.IGNORE_CASE).containsMatchIn(t) && ',' !in t)
                names[0] = "$first ${words(second).last()}"
        }
        return names.map { SPACES.replace(it, " ").trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /** One word, or two or three words led by a surname particle. */
    private fun surnameLike(piece: String): Boolean {
        val w = piece.split(' ').filter(String::isNotEmpty)
        return w.size == 1 || (w.size in 2..3 && w[0].bare() in PARTICLES)
    }

    /** True when every word of a non-empty piece is an honour. */
    private fun isSuffix(s: String): Boolean {
        val w = words(s)
        return w.isNotEmpty() && w.all { it.bare() in SUFFIXES }
    }

    private fun String.bare(): String = trim('.', ',').lowercase()

    private fun words(s: String): List<String> = s.split(' ').filter { it.isNotEmpty() }

    /** Marks stripped, lowercased, leading non-alphanumerics dropped. */
    private fun plain(s: String): String {
        val t = Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "").lowercase()
        val i = t.indexOfFirst { it.isLetterOrDigit() }
        return if (i > 0) t.substring(i) else t
    }

    // ── BUILD THE LIST ────────────────────────────────────────────────────────

    fun people(raws: List<AuthorRaw>): List<Person> {
        class Building { var n = 0; val forms = HashMap<String, Int>(); val raws = ArrayList<String>() }
        fun shouting(s: String): Boolean = s.none { it.isLowerCase() }
        val byKey = HashMap<String, Building>()
        val unknown = Building()
        for (r in raws) {
            if (r.n <= 0) continue
            // When every book on this raw has the author equal to the title, the whole raw counts
            // as unknown.
            val candidates = if (r.name.isBlank() || r.sameAsTitle >= r.n) emptyList()
                             else split(r.name).filter { !junk(it) }
            val keys = candidates.mapNotNull { c -> key(c).takeIf { it.isNotEmpty() }?.let { it to c } }
                .distinctBy { it.first }
            if (keys.isEmpty()) {
                unknown.n += r.n; unknown.raws += r.name; continue
            }
            for ((k, c) in keys) {
                val b = byKey.getOrPut(k) { Building() }
                // A raw naming two people adds its full count to each, so the per-person totals
                // can add up to more than the number of books.
                b.n += r.n; b.raws += r.name
                b.forms[c] = (b.forms[c] ?: 0) + r.n
            }
        }
        // Displayed form: most books, then not all capitals, then longest, then alphabetical.
        val out = byKey.map { (k, b) ->
            val forms = b.forms.entries.sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { shouting(it.key) }.thenByDescending { it.key.length }.thenBy { it.key }
            ).first().key
            Person(k, forms, surnameAt(forms), sortKey(forms), b.n, b.raws)
        }.sortedWith(compareBy({ it.sort }, { it.name }))
        return if (unknown.n > 0)
            out + Person("", UNKNOWN, 0, "\uFFFF", unknown.n, unknown.raws)
        else out
    }

    /** The raws behind one grid row. [UNKNOWN] maps to the unknown bucket; a single
     *  name resolves by key; anything else falls back to [arg] itself. */
    fun rawsFor(raws: List<AuthorRaw>, arg: String): List<String> {
        val people = people(raws)
        // This only finds the unknown bucket because people() always places it last, with an empty
        // key.
        if (arg == UNKNOWN) return people.lastOrNull()?.takeIf { it.key.isEmpty() }?.raws ?: listOf(arg)
        val names = split(arg).filter { !junk(it) }
        if (names.size != 1) return listOf(arg)
        val k = key(names[0])
        // The k.isNotEmpty() check stops a name whose key comes out empty from resolving to the
        // unknown bucket.
        return people.firstOrNull { it.key == k && k.isNotEmpty() }?.raws ?: listOf(arg)
    }
}
