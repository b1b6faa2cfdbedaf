package uk.jj.shelfmark.lookup

import java.text.Normalizer
import uk.jj.shelfmark.data.BookLite
import uk.jj.shelfmark.data.SeriesRow

/**
 * Helpers behind the series screens.
 */
object SeriesTools {

    /** The A–Z jump bar, with '#' first for everything that is not a–z. */
    const val LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /** The author, plus "and others" once a series spans more than one author. */
    fun authorLine(row: SeriesRow): String? {
        val author = row.author?.takeIf { it.isNotBlank() } ?: return null
        return if (row.authors > 1) "$author and others" else author
    }

    /**
     * The "jump to A–Z" rule: first row whose letter sorts at or after [target]. When no row does, it lands on the
     * last one.
     */
    fun jumpIndex(rows: List<SeriesRow>, target: Char): Int {
        val targetIndex = LETTERS.indexOf(target)
        // A target outside LETTERS has index -1, so every row matches and the first row is
        // returned.
        val at = rows.indexOfFirst { LETTERS.indexOf(letter(it.name)) >= targetIndex }
        // An empty list gives 0, not -1.
        return if (at < 0) (rows.size - 1).coerceAtLeast(0) else at
    }

    /** The a–z grouping rule: a leading letter, else '#'. */
    fun letter(name: String): Char {
        val c = sortKey(name).firstOrNull()
        if (c != null && c in 'a'..'z') return c.uppercaseChar()
        return '#'
    }

    /** Index order; an empty search keeps only series of two or more books, a search also finds one-book groupings. */
    fun listed(all: List<SeriesRow>, search: String): List<SeriesRow> {
        val q = search.trim()
        val base = if (q.isEmpty()) all.filter { it.n >= 2 }
        else all.filter { it.name.contains(q, true) || (it.author?.contains(q, true) ?: false) }
        // The key is computed once per row; ties fall back to the raw name so equal keys still
        // order consistently.
        return base.map { it to sortKey(it.name) }.sortedWith(compareBy({ it.second }, { it.first.name })).map { it.first }
    }

    /**
     * Numeric sequence positions absent from a series: every integer 1–max that owns no book. Fractional, zero and
     * negative prequels are ignored, and any index past 500 yields nothing.
     */
    fun missing(indexes: List<Double>): List<Int> {
        val present = indexes.filter { it >= 1 && it == Math.floor(it) && it <= 500.0 }.map { it.toInt() }.toSet()
        if (present.isEmpty()) return emptyList()
        if (indexes.any { it > 500.0 }) return emptyList()
        // E.g. [1, 2, 5, 7.5] gives [3, 4].
        return (1..present.max()).filter { it !in present }
    }

    /** The "Missing: 4, 6–7" line, showing at most [limit] runs. Empty when nothing is missing. */
    fun missingLine(missing: List<Int>, limit: Int = 8): String {
        if (missing.isEmpty()) return ""
        val runs = mutableListOf<IntRange>()
        for (n in missing.sorted()) {
            if (runs.isNotEmpty() && runs.last().last == n - 1) runs[runs.size - 1] = runs.last().first..n
            else runs.add(n..n)
        }
        var out = runs.take(limit).joinToString(", ") { r -> if (r.first == r.last) "${r.first}" else "${r.first}\u2013${r.last}" }
        // Counts numbers, not runs: [4, 6, 7, 9, 10, 11] with limit 2 gives "Missing: 4, 6–7 and 3
        // more".
        val left = runs.drop(limit).sumOf { it.last - it.first + 1 }
        if (left > 0) out += " and $left more"
        return "Missing: $out"
    }

    /**
     * The one-per-series queue: per series, the first unfinished volume after the most recently finished one,
     * skipped when it is already in progress. Series with the most recent finish come first, at most [limit] of them.
     */
    fun nextUp(books: List<BookLite>, limit: Int = 12): List<BookLite> {
        val runs = books.filter { it.series.isNotBlank() && it.seriesIndex != null && !it.hidden }.groupBy { it.series }
        val out = mutableListOf<Pair<Long, BookLite>>()
        for ((_, volumes) in runs) {
            val anchor = volumes.filter { it.finishedAt > 0 }.maxByOrNull { it.finishedAt } ?: continue
            // The !! cannot fail because the filter above drops books without an index.
            val next = volumes.filter { it.finishedAt == 0L && it.seriesIndex!! > anchor.seriesIndex!! }
                .minWithOrNull(compareBy({ it.seriesIndex }, { it.path == null }, { it.id })) ?: continue
            // An in-progress next volume drops the whole series rather than moving on to a later
            // one.
            if (next.progress > 0f) continue
            out.add(anchor.finishedAt to next)
        }
        return out.sortedByDescending { it.first }.take(limit).map { it.second }
    }

    /** A series with nothing read reads as its count. */
    fun progress(total: Int, read: Int): String = when {
        read <= 0 -> if (total == 1) "1 book" else "$total books"
        read >= total -> if (total == 1) "Read" else "All $total read"
        else -> "$read of $total read"
    }

    private val marks = Regex("\\p{M}+")
    private val article = Regex("^(the|an|a)\\s+(?=\\S)")

    /** Locale-agnostic sort key: accents folded, lower-cased, leading punctuation and a leading English article stripped. */
    fun sortKey(name: String): String {
        // NFD splits accented letters into base plus combining marks, so stripping the marks folds
        // "Émile" to "emile".
        val folded = marks.replace(Normalizer.normalize(name, Normalizer.Form.NFD), "").lowercase()
        val trimmed = folded.trim().let { s ->
            val cut = s.indexOfFirst { it.isLetterOrDigit() }
            if (cut > 0) s.substring(cut) else s
        }
        // The lookahead keeps a lone article from being stripped; runs after the punctuation cut,
        // so "'The Hobbit" keys as "hobbit".
        return trimmed.replaceFirst(article, "")
    }
}
