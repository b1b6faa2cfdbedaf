package uk.jj.shelfmark.lookup

import okhttp3.HttpUrl
import org.json.JSONArray

/**
 * OpenLibrary lookup: a 1.1-second polite gap between requests; search.json by title/author;
 * fall back to a title-swapped query; pass 2 — a combined "q" search of title + author
 * when pass 1 found nothing or no subjects; pass 3 — fetch the work's `subjects` when a hit
 * still has none; pick the best match ≥ 0.5; harvest subjects (union), cover id (first hit),
 * earliest publish year (minimum), the work key.
 */
object OpenLibrary {
    private const val GAP_MS = 1100L
    private const val FIELDS =
        "key,title,author_name,subject,cover_i,first_publish_year"

    private var lastRequestAt = 0L

    fun find(title: String, author: String, allowSwap: Boolean): Found? {
        // Only the part before the first colon is sent as the title, dropping any subtitle;
        // scoring still uses the full title.
        val cleanTitle = title.substringBefore(":").trim()
        var out: Found? = null
        if (author.isNotBlank()) {
            val docs = search(mapOf("title" to cleanTitle, "author" to author))
            out = pick(docs, title, author)
            if (out == null && allowSwap) {
                // Retries with title and author exchanged; scoring also gets them exchanged so
                // hits are compared against the same roles.
                out = pick(search(mapOf("title" to author, "author" to cleanTitle)), author, title)
                    ?.copy(swapped = true)
            }
        }
        // Pass 2: nothing matched or no subjects — search title + author together.
        if (out?.subjects.isNullOrEmpty()) {
            // Blank parts are dropped, so with no author the query is just the title.
            val combined = search(mapOf("q" to listOf(cleanTitle, author).filter { it.isNotBlank() }.joinToString(" ")))
            val byCombined = pick(combined, title, author)
                ?: if (allowSwap && author.isNotBlank()) pick(combined, author, title)?.copy(swapped = true) else null
            if (byCombined != null) {
                // An earlier match keeps its title, author and key; only subjects are taken, and
                // cover and year fill gaps.
                out = if (out == null) byCombined else out!!.copy(
                    subjects = byCombined.subjects,
                    coverUrl = out!!.coverUrl ?: byCombined.coverUrl,
                    year = out!!.year ?: byCombined.year,
                )
            }
            // Borrow subjects from a combined hit by a matching author when the match still has none.
            if (out != null && out!!.subjects.isEmpty() && author.isNotBlank()) {
                for (i in 0 until combined.length()) {
                    val doc = combined.getJSONObject(i)
                    val subjects = doc.optJSONArray("subject").strings()
                    // Docs with fewer than three subjects are not worth borrowing from.
                    if (subjects.size < 3) continue
                    val authors = doc.optJSONArray("author_name").strings()
                    if (!authors.any { Names.authorMatch(author, it) }) continue
                    out = out!!.copy(
                        subjects = subjects,
                        coverUrl = out!!.coverUrl ?: doc.optInt("cover_i", 0).takeIf { it > 0 }
                            ?.let { "https://covers.openlibrary.org/b/id/$it-M.jpg" },
                    )
                    break
                }
            }
        }
        // Pass 3: fetch the work's own subjects when none were found; failures are ignored.
        if (out != null && out!!.subjects.isEmpty() && out!!.key.startsWith("/works/")) {
            try {
                val work = Http.getJson("https://openlibrary.org${out!!.key}.json")
                out = out!!.copy(subjects = work.optJSONArray("subjects").strings())
            } catch (e: Throwable) {
            }
        }
        return out
    }

    private fun search(params: Map<String, String>): JSONArray {
        // polite gap between requests, serialised
        synchronized(this) {
            // Sleeping inside the lock makes concurrent callers queue: last request at 1000 ms,
            // now 1500 gives wait 600.
            val wait = lastRequestAt + GAP_MS - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            lastRequestAt = System.currentTimeMillis()
        }
        val url = HttpUrl.Builder()
            .scheme("https").host("openlibrary.org").addPathSegments("search.json")
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .addQueryParameter("fields", FIELDS)
            .addQueryParameter("limit", "6")
            .build()
        // A response without "docs" yields an empty array, so pick returns null.
        return Http.getJson(url.toString()).optJSONArray("docs") ?: JSONArray()
    }

    private fun pick(docs: JSONArray, origTitle: String, origAuthor: String): Found? {
        var best: Found? = null
        var firstCover: String? = null
        var year: Int? = null
        var subjects = linkedSetOf<String>()

        for (i in 0 until docs.length()) {
            val doc = docs.getJSONObject(i)
            val authors = doc.optJSONArray("author_name").strings()
            val docTitle = doc.optString("title")
            val conf = matchScore(origTitle, origAuthor, docTitle, authors)
            if (conf < 0.5) continue
            // Subjects are merged from every doc scoring at least 0.5, not just the best; the
            // linked set drops duplicates and keeps first-seen order.
            subjects.addAll(doc.optJSONArray("subject").strings())
            // The cover comes from the first qualifying doc that has one, which may not be the
            // best match.
            if (firstCover == null) {
                firstCover = doc.optInt("cover_i", 0).takeIf { it > 0 }
                    ?.let { "https://covers.openlibrary.org/b/id/$it-M.jpg" }
            }
            // Keeps the earliest year, e.g. 1954 then 1937 gives 1937; zero means absent.
            doc.optInt("first_publish_year", 0).takeIf { it > 0 }?.let { y ->
                year = minOf(year ?: y, y)
            }
            // Strict comparison, so on a tie the earlier doc stays best.
            if (best == null || conf > best.confidence) {
                val matchingAuthor = authors.firstOrNull { a -> Names.authorMatch(origAuthor, a) }
                    ?: authors.firstOrNull() ?: ""
                best = Found(docTitle, matchingAuthor, confidence = conf, key = doc.optString("key"))
            }
        }
        return best?.copy(subjects = subjects.toList(), coverUrl = firstCover, year = year)
    }
}
