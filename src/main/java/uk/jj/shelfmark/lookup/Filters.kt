package uk.jj.shelfmark.lookup

import java.util.Locale

/** Labels and counts for the filter chips. */
object Filters {

    /**
     * UK grouping, e.g. 12345 gives "12,345".
     */
    fun count(n: Int): String = String.format(Locale.UK, "%,d", n)

    /** A genre chip's label. */
    fun genreLabel(path: List<String>): String =
        if (path[1] == "General") "General ${path[0]}" else Shelves.british(path[1])

    /** Every group with its live count, in Shelves.GROUPS order (zeros kept). */
    fun groupCounts(counts: List<Pair<String, Int>>): Map<String, Int> {
        // Every group starts at zero, so empty groups still get a chip, in GROUPS order.
        val totals = Shelves.GROUPS.associateWith { 0 }.toMutableMap()
        for ((subject, n) in counts) {
            val group = Shelves.shown(subject)[0]
            // Counts for subjects whose group is outside GROUPS are dropped.
            if (group in totals) totals[group] = totals.getValue(group) + n
        }
        return totals
    }

    fun groupLabel(group: String): String =
        if (group == "Children's & Young Adult") "Children's & YA" else group

    const val TOP = 5

    /**
     * The top shelves in the chosen group (or all), most-populated first. The
     * active selection is always kept in the list.
     */
    fun topGenres(
        counts: List<Pair<String, Int>>,
        group: String,
        selected: List<String>,
        limit: Int = TOP,
    ): List<GenreChip> {
        val sums = LinkedHashMap<List<String>, Int>()
        for ((subject, n) in counts) {
            val shelf = Shelves.shown(subject)
            // Shelves without a second level, or outside the known groups, can't become chips.
            if (shelf.size < 2 || shelf[0] !in Shelves.GROUPS) continue
            val key = shelf.take(2)
            sums[key] = (sums[key] ?: 0) + n
        }
        val shown = sums.entries
            .filter { group.isEmpty() || it.key[0] == group }
            .sortedWith(compareByDescending<Map.Entry<List<String>, Int>> { it.value }.thenBy { it.key[1] })
            .take(limit).map { it.key }
            .let { if (selected.size == 2 && it.none { g -> g == selected } && (group.isEmpty() || selected[0] == group)) it + listOf(selected) else it }
        // A selected shelf with no books shows a count of 0.
        return shown.map { GenreChip(it, genreLabel(it), sums[it] ?: 0) }
    }
}
