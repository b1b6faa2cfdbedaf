package uk.jj.shelfmark.lookup

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONException

object GoogleBooks {

    private const val BASE = "https://www.googleapis.com/books/v1/volumes"

    /**
     * The single best category to store: the deepest path, ties broken in favour of
     * one naming a topic over a "General" one. Null when nothing parses.
     */
    fun bestPath(categories: List<String>): String? {
        val paths = categories.mapNotNull { Bisac.normalisePath(it) }
        // Depth outweighs the General tie-break: depth 3 ending "General" scores 30, depth 2
        // naming a topic scores 21. On equal scores the first path wins; empty input gives null.
        return paths.maxByOrNull { Bisac.depth(it) * 10 + if (it.endsWith("General")) 0 else 1 }
    }

    /**
     * Look a book up by title and author: a search, then the best hit's volume.
     * Null when no hit scores at least 0.5.
     */
    @Throws(IOException::class, JSONException::class)
    fun find(
        title: String,
        author: String,
        apiKey: String = "",
        headers: Map<String, String> = emptyMap(),
    ): Found? {
        // The part before any subtitle only.
        val base = title.substringBefore(":").trim()
        // A blank author leaves the query title-only.
        val query = "intitle:\"$base\"" + if (author.isBlank()) "" else " inauthor:\"$author\""
        val searchUrl = BASE.toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("maxResults", "5")
            .addQueryParameter("printType", "books")
            .addQueryParameter("fields", "items(id,volumeInfo(title,subtitle,authors))")
            .apply { if (apiKey.isNotBlank()) addQueryParameter("key", apiKey) }
            .build()
        // A response without "items" means no hits.
        val items = Http.getJson(searchUrl.toString(), headers).optJSONArray("items") ?: return null

        // Score every hit on both title and author and keep the best.
        var bestId: String? = null
        var foundTitle = ""
        var foundAuthor = ""
        // Starting at 0.0 with a strict comparison means a zero score never wins and the earlier
        // of equal hits is kept.
        var bestScore = 0.0
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val info = item.optJSONObject("volumeInfo") ?: continue
            val authors = strings(info.optJSONArray("authors"))
            // Scored against the full title, subtitle included, not the shortened search text.
            val score = matchScore(title, author, info.optString("title"), authors)
            if (score > bestScore) {
                bestId = item.optString("id"); foundTitle = info.optString("title")
                foundAuthor = authors.firstOrNull().orEmpty(); bestScore = score
            }
        }
        // Below 0.5 we say nothing rather than guess.
        if (bestId == null || bestScore < 0.5) return null

        // A second request, for the fields the search did not ask for.
        val volUrl = "$BASE/$bestId".toHttpUrl().newBuilder()
            .addQueryParameter("fields", "volumeInfo(title,subtitle,categories,description,imageLinks/thumbnail,publishedDate,seriesInfo/bookDisplayNumber)")
            .apply { if (apiKey.isNotBlank()) addQueryParameter("key", apiKey) }
            .build()
        val info = Http.getJson(volUrl.toString(), headers).optJSONObject("volumeInfo") ?: return null
        // The thumbnail, upgraded to https and without the curled-edge effect.
        val cover = info.optJSONObject("imageLinks")?.optString("thumbnail")
            ?.takeIf { it.isNotBlank() }
            ?.replace("http://", "https://")?.replace("&edge=curl", "")
        // The series number, when the volume carries one.
        val number = info.optJSONObject("seriesInfo")?.optString("bookDisplayNumber")
            ?.toDoubleOrNull()
        // Tags become a space so words either side stay apart; the runs are then collapsed.
        val description = info.optString("description").replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ").trim()
        // The year is the first four characters of publishedDate, so "2019-05-01" gives 2019 and a
        // non-numeric start gives null.
        return Found(foundTitle, foundAuthor, categories = strings(info.optJSONArray("categories")),
            coverUrl = cover, year = info.optString("publishedDate").take(4).toIntOrNull(),
            description = description, seriesNumber = number, confidence = bestScore)
    }
}
