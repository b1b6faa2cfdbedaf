package uk.jj.shelfmark.lookup

import org.json.JSONArray

// Blends title similarity with author agreement. Without a local author, only a
// strong title counts; with one, a matching author and a fair title score, or
// a near-exact title from a hit that lists no authors.
fun matchScore(title: String, author: String, hitTitle: String, hitAuthors: List<String>): Double {
    val titleScore = Names.titleScore(title, hitTitle)
    // Without an author, the score is at most 0.8, and a title score below 0.8 gives nothing.
    if (author.isBlank()) return if (titleScore >= 0.8) titleScore * 0.8 else 0.0
    val agree = hitAuthors.any { Names.authorMatch(author, it) }
    return when {
        // The result ranges from 0.725 to 1.0.
        agree && titleScore >= 0.45 -> 0.5 + titleScore / 2
        // A flat 0.5, always below any author-backed match.
        !agree && titleScore >= 0.95 && hitAuthors.isEmpty() -> 0.5
        else -> 0.0
    }
}

/** A JSON array of strings as a list — absent means none, blanks are dropped. */
internal fun strings(array: JSONArray?): List<String> =
    if (array == null) emptyList()
    else (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }

/** The same, as called on the array. */
@JvmName("stringsOf")
internal fun JSONArray?.strings(): List<String> = strings(this)
