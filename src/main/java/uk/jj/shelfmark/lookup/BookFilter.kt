/*
 * Holds book-list filters as an immutable value whose toggle helpers return copies, and turns
 * active fields into SQL conditions with bound arguments. save and restore round-trip the state
 * through seven strings, joining genre segments with " / ".
 */
package uk.jj.shelfmark.lookup

/** Combined filters. Any empty/false field means "no filter". */
data class BookFilter(
    val group: String = "",
    val genre: List<String> = emptyList(),
    val place: String = "",
    val status: String = "",
    val toRead: Boolean = false,
    val fav: Boolean = false,
    val recent: Boolean = false,
) {
    val any get() = this != NONE
    fun save(): List<String> = listOf(
        group, genre.joinToString(" / "), place, status,
        if (toRead) "1" else "", if (fav) "1" else "", if (recent) "1" else ""
    )

    /**
     * Conditions and arguments are returned separately; only the shelf path and recent clauses
     * bind values, e.g. recent alone gives ["addedAt >= ?"] with [cutoff].
     */
    fun where(cutoff: Long): Pair<List<String>, List<Any>> {
        val clause = ArrayList<String>()
        val args = ArrayList<Any>()
        // A chosen genre outranks the group; a group alone becomes a one-segment path.
        val path = if (genre.isNotEmpty()) genre else if (group.isEmpty()) emptyList() else listOf(group)
        if (path.isNotEmpty()) Shelves.where(path).let { (c, a) -> clause.add(c); args.addAll(a) }
        when (place) {
            "device" -> clause.add("path IS NOT NULL")
            "cloud" -> clause.add("path IS NULL")
        }
        when (status) {
            "unread" -> clause.add("lastOpenedAt = 0")
            "reading" -> clause.add("(lastOpenedAt > 0 AND finishedAt = 0)")
            "finished" -> clause.add("finishedAt > 0")
        }
        if (toRead) clause.add("toRead = 1")
        if (fav) clause.add("favorite = 1")
        if (recent) { clause.add("addedAt >= ?"); args.add(cutoff) }
        return clause to args
    }

    /** Toggle a shelf on (path empty = clear). */
    fun withGenre(path: List<String>) =
        if (genre == path) copy(genre = emptyList()) else copy(genre = path)

    /** Toggle a group; a group clears a differing genre. */
    fun withGroup(g: String): BookFilter = when {
        group == g -> copy(group = "")
        // A group differing from the genre's first segment drops the genre, e.g. genre [Fiction,
        // Crime] with group History gives no genre.
        genre.isNotEmpty() && genre[0] != g -> copy(group = g, genre = emptyList())
        else -> copy(group = g)
    }

    fun withPlace(p: String) = copy(place = if (place == p) "" else p)
    fun withStatus(s: String) = copy(status = if (status == s) "" else s)

    companion object {
        val NONE = BookFilter()
        const val RECENT_DAYS = 30
        // An empty genre entry restores as no genre, since splitting an empty string would give
        // one empty segment.
        fun restore(s: List<String>) = if (s.size < 7) NONE else BookFilter(
            s[0], if (s[1].isEmpty()) emptyList() else s[1].split(" / "), s[2], s[3],
            toRead = s[4] == "1", fav = s[5] == "1", recent = s[6] == "1"
        )
    }
}
