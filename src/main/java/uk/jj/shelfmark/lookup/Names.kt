package uk.jj.shelfmark.lookup

import uk.jj.shelfmark.data.SeriesName
import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min

object Names {
    // strips bracketed release tags (site names, file formats, versions, "retail", "ebook")
    private val JUNK = Regex(
        """\s*[\[(](?:z-lib(?:\.org)?|z-library|zlibrary|libgen[^)\]]*|epub|mobi|azw3|pdf|retail|ebook|e-book|v\d(?:\.\d)?|www\.[^)\]]+|[a-z0-9-]+\.(?:org|com|net))[\])]""",
        RegexOption.IGNORE_CASE
    )
    /**
     * At most three digits, so a year such as "1984 - Title - Author" is not read as a series
     * number.
     */
    private val LEAD_NUM = Regex("""^(\d{1,3})(?:\.(\d))?\s*[-–.]\s+(.+)$""") // "01 - Title", "1.1 - Title"
    // "…(Series Name 2)" or "…(Series Name, 2)" → series + number, the text around the parentheses is kept
    private val SERIES_PAREN = Regex(
        """^(.*?)\s*\(([^()]+?),?\s+(?:#|book\s+|vol(?:ume)?\.?\s+|bk\.?\s*)?(\d{1,3}(?:\.\d)?)\)\s*(.*)$""",
        RegexOption.IGNORE_CASE
    )
    private val STOP = setOf("the", "a", "an", "of", "and", "in", "to", "for", "on", "at", "by", "with", "from")

    // ---- filename parsing ----

    /** best-effort author / title / series parse from a filename stem (not a full path). */
    fun parseFileName(fileName: String): ParsedName {
        var s = fileName.substringBeforeLast('.', fileName)
        // Removes the inner extension of a double extension such as ".fb2.zip".
        if (s.endsWith(".fb2", ignoreCase = true)) s = s.dropLast(4)
        s = s.replace('_', ' ')
        s = JUNK.replace(s, "").replace(Regex("""\s+"""), " ").trim()

        // "NN - rest": when the rest still holds a " - ", NN is taken as the series
        // number (e.g. "25 - Title - Author.epub") and dropped from the name.
        var orderNum: Double? = null
        LEAD_NUM.matchEntire(s)?.let { m ->
            if (m.groupValues[3].contains(" - ")) {
                // A missing decimal digit becomes ".0": "25 - A - B" gives 25.0, "1.1 - A - B"
                // gives 1.1.
                orderNum = (m.groupValues[1] + "." + m.groupValues[2].ifEmpty { "0" })
                    .toDoubleOrNull()
                s = m.groupValues[3]
            }
        }

        var seriesPre = ""
        var num: Double? = orderNum
        // "Title (Ty, #3) - Author" gives series "Ty", number 3.0 and leaves "Title - Author".
        SERIES_PAREN.matchEntire(s)?.let { m ->
            seriesPre = m.groupValues[2].trim()
            // A number in the parentheses overrides the leading-number value.
            m.groupValues[3].toDoubleOrNull()?.let { num = it }
            val rest = if (m.groupValues[4].isNotBlank())
                "${m.groupValues[1]} ${m.groupValues[4]}" else m.groupValues[1]
            s = rest.replace(Regex("""\s+"""), " ").trim()
        }

        val parts = s.split(Regex("""\s+[-–—]\s+""")).map { it.trim() }.filter { it.isNotEmpty() }
        return when {
            // "Title - Author" splits into ("Title", "Author"). Only dashes with spaces on both
            // sides split, so hyphenated words stay whole.
            parts.size >= 2 -> ParsedName(parts.dropLast(1).joinToString(" - "), parts.last(),
                seriesPre, num)
            else -> ParsedName(s.ifBlank { fileName }, "", seriesPre, num)
        }
    }

    // ---- FB2 metadata title tidy-up ----

    /** drop every "[…]" / "(…)" block, e.g. "The Hollow Year (Ty, #3)" → "The Hollow Year";
     *  falls back to the trimmed title when nothing else remains. */
    fun plainTitle(title: String): String {
        var t = title.replace(Regex("""\s*[\[(][^\])]*[\])]"""), " ")
        t = t.replace(Regex("""\s+"""), " ").trim()
        return t.ifEmpty { title.trim() }
    }

    /** "(Series Name, #2)" / "(Series Book 3)" → ("Series Name", 2.0); null when absent. */
    fun seriesFromTitle(title: String): Pair<String, Double?>? {
        // Unlike SERIES_PAREN, a marker (#, book, bk, vol, no) is required here. "(The Expanse
        // Series, Book 4)" gives ("The Expanse", 4.0).
        val m = Regex("""\(([^()]{2,60}?)(?:,|\s+-)?\s+(?:#|book|bk\.?|vol(?:ume)?\.?|no\.?)\s*(\d{1,3}(?:\.\d)?)\)""",
            RegexOption.IGNORE_CASE).find(title)
            ?: return null
        val name = m.groupValues[1].replace(Regex("""(?i)\s+series$"""), "").trim()
        return name to m.groupValues[2].toDoubleOrNull()
    }

    // ---- series merging (normalised key → one canonical display name) ----

    /** normalised grouping key: drop a leading "The" and a trailing "Series". */
    fun seriesKey(name: String): String =
        norm(name).removePrefix("the ").removeSuffix(" series").trim().ifEmpty { norm(name) }

    // ---- author / series name tidy-up ----

    /** "Smith, John" → "John Smith"; leaves anything else untouched. */
    fun tidyAuthor(a: String): String {
        val t = a.trim()
        // Flips only with exactly one comma and no semicolon, so "Smith, John, Jr" is kept as is.
        val m = Regex("""^([^,;]+),\s*([^,;]+)$""").matchEntire(t) ?: return t
        // only flip when what follows the comma looks like a first name (≤3 words)
        return if (m.groupValues[2].split(" ").size <= 3)
            "${m.groupValues[2].trim()} ${m.groupValues[1].trim()}" else t
    }

    /** collapse whitespace, trim quotes, and drop a trailing "Series" word; falls back to
     *  the name without that step when nothing would remain. */
    fun tidySeries(name: String): String {
        val t = name.replace(Regex("""\s+"""), " ").trim().trim('"', '“', '”').trim()
            .replace(Regex("""(?i)[\s,:-]+series$"""), "").trim()
        return t.ifEmpty { name.replace(Regex("""\s+"""), " ").trim().trim('"', '“', '”').trim() }
    }

    /** normalise to a comparable form: lowercased, accents folded (NFD + combining-mark
     *  strip), "&" → "and", anything but a-z / 0-9 turned into single spaces. */
    fun norm(s: String): String {
        // Only a-z and 0-9 survive, so a name written wholly in a non-Latin script normalises to
        // "", gives no tokens, scores 0.0 in titleScore and never passes authorMatch.
        val decomposed = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
        return decomposed
            .replace("&", " and ")
            .replace(Regex("""[^a-z0-9 ]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    fun tokens(s: String): Set<String> =
        norm(s).split(" ").filter { it.isNotEmpty() && it !in STOP }.toSet()

    /** best similarity (0..1) between two titles: token-set jaccard / containment,
     *  also comparing just the part before a ":" on either side.
     *  Takes whichever overlap reads highest. */
    fun titleScore(a: String, b: String): Double {
        fun score(ta: Set<String>, tb: Set<String>): Double {
            if (ta.isEmpty() || tb.isEmpty()) return 0.0
            val inter = ta.intersect(tb).size.toDouble()
            val jaccard = inter / (ta union tb).size
            val minSide = min(ta.size, tb.size).toDouble()
            val containment = inter * 0.9 / minSide
            // containment is scaled by the size ratio of the two sets, floored at 0.6
            val coverage = min(ta.size, tb.size).toDouble() / max(ta.size, tb.size)
            // E.g. 2 tokens vs 4 sharing both: jaccard 0.5, containment 0.9, coverage 0.5 floored
            // to 0.6, giving 0.54. Identical sets score 1.0, while a strict subset tops out at
            // 0.9.
            return max(jaccard, containment * if (coverage < .6) .6 else coverage)
        }
        fun pre(s: String) = tokens(s.substringBefore(":"))
        var best = score(tokens(a), tokens(b))
        best = max(best, score(pre(a), tokens(b)))
        best = max(best, score(tokens(a), pre(b)))
        best = max(best, score(pre(a), pre(b)))
        return best
    }

    /** tolerant author match — any shared token longer than two characters. */
    fun authorMatch(a: String, b: String): Boolean {
        // Dropping short tokens ignores initials. Any shared surname is enough, so "John Smith"
        // matches "Jane Smith".
        val ta = tokens(a).filter { it.length > 2 }.toSet()
        val tb = tokens(b).filter { it.length > 2 }.toSet()
        return ta.isNotEmpty() && tb.isNotEmpty() && ta.intersect(tb).isNotEmpty()
    }

    /** variants of one series (same seriesKey) collapse to one display name; every other
     *  spelling maps to it. prefers a user-manual / online-confirmed name, then a
     *  capitalised one over a lowercased one, then most-used. */
    fun mergeSeries(rows: List<SeriesName>): Map<String, String> {
        val result = mutableMapOf<String, String>()
        for (group in rows.groupBy { seriesKey(it.name) }.values) {
            val canonical = group.sortedWith(
                compareByDescending<SeriesName> { it.manual > 0 }       // user's name
                    .thenByDescending { it.online }                     // then online-confirmed
                    .thenByDescending { it.name.firstOrNull { c -> c.isLetter() }?.isUpperCase() ?: false }
                    .thenByDescending { it.n }                          // then most-used
                    .thenBy { it.name.length }                          // then shortest
                    .thenBy { it.name }).first().let {
                        // A manual name is kept verbatim. Other winners are tidied, so even the
                        // winner's raw spelling gets an entry when tidying changes it.
                        if (it.manual > 0) it.name else tidySeries(it.name) }
            // Only renames are stored. Names already equal to the canonical one are absent from
            // the map.
            for (s in group) if (s.name != canonical) result[s.name] = canonical
        }
        return result
    }

    /** sort title: trimmed, without a leading article ("The Hobbit" → "Hobbit"). */
    fun sortTitle(t: String): String =
        t.trim().replace(Regex("""^(the|a|an)\s+""", RegexOption.IGNORE_CASE), "")
}
