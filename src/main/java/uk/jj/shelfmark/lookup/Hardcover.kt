package uk.jj.shelfmark.lookup

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Series lookups against Hardcover's GraphQL API, using the user's own token.
 * Requests are spaced at least [GAP_MS] apart.
 */
object Hardcover {

    const val DAILY = 4800

    /** The minimum title score for a hit to count. */
    const val CONFIDENT = 0.8

    private const val URL = "https://api.hardcover.app/v1/graphql"

    /** Minimum gap between requests, process-wide. */
    private const val GAP_MS = 1150L

    private const val QUERY =
        "query (\$q: String!) { search(query: \$q, query_type: \"Book\", per_page: 5, page: 1) { results } }"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private var lastRequestAt = 0L
    /**
     * Sleeping inside the lock queues concurrent callers. A request made 400 ms ago means a 750 ms
     * wait; the first call never waits.
     */
    @Synchronized private fun waitTurn() {
        val wait = GAP_MS - (System.currentTimeMillis() - lastRequestAt)
        if (wait > 0) Thread.sleep(wait)
        lastRequestAt = System.currentTimeMillis()
    }

    /**
     * The token as the server takes it: trimmed, whitespace runs collapsed to one
     * space, and prefixed with "Bearer " unless it already starts with it.
     */
    fun header(token: String): String {
        val t = token.trim().replace(Regex("\\s+"), " ")
        // Any casing of the prefix is dropped and rewritten, so "bearer abc" becomes "Bearer abc".
        return if (t.startsWith("Bearer ", ignoreCase = true)) "Bearer " + t.substring(7).trim() else "Bearer $t"
    }

    /**
     * One call. Null when no hit is confident; throws [BadToken] or [RateLimited]
     * so the caller can say what is wrong rather than that there is nothing.
     */
    fun find(title: String, author: String, token: String, recovery: Boolean = false): SeriesHit? {
        waitTurn()
        // Title before any subtitle plus author; the outer trim covers a blank author.
        val q = (Names.plainTitle(title).substringBefore(":").trim() + " $author").trim()
        val body = JSONObject()
            .put("query", QUERY)
            .put("variables", JSONObject().put("q", q))
            .toString()

        val request = Request.Builder()
            .url(URL)
            .header("User-Agent", "Shelfmark/1.0 (Android ebook reader)")
            .header("Accept", "application/json")
            .header("authorization", header(token))
            .post(body.toRequestBody(JSON))
            .build()
        Http.client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val results = results(resp.code, text)
            // As given first; with recovery, also with title and author swapped.
            return pick(results, title, author) ?: if (recovery) pick(results, author, title) else null
        }
    }

    /**
     * The server's answer, judged: a BadToken or a RateLimited when that is what it is,
     * an IOException carrying the code for other failed statuses, an IllegalStateException
     * for other GraphQL errors, and otherwise the search results (empty when there are none).
     */
    internal fun results(code: Int, text: String): JSONObject {
        // Judged by status code first, before parsing the body.
        if (code == 429) throw RateLimited("HTTP 429")
        // A 400 or 403 naming the token counts as a bad token; any other 403 is taken as rate
        // limiting, so this order must stay.
        if (code == 401) throw BadToken("HTTP 401")
        if ((code == 400 || code == 403) && Regex("token|authorization", RegexOption.IGNORE_CASE).containsMatchIn(text))
            throw BadToken("HTTP $code")
        if (code == 403) throw RateLimited("HTTP 403")
        if (code !in 200..299) throw IOException("HTTP $code")

        // A blank body reads as an empty object, giving empty results.
        val json = JSONObject(text.ifBlank { "{}" })
        // Errors reported the GraphQL way.
        json.optJSONArray("errors")?.optJSONObject(0)?.let { error ->
            val message = error.optString("message")
            // Only the first error is judged, and the limit test comes first, so a message
            // matching both is RateLimited.
            if (Regex("limit|throttl|too many", RegexOption.IGNORE_CASE).containsMatchIn(message)) throw RateLimited(message)
            if (Regex("token|jwt|authori[sz]|access-denied", RegexOption.IGNORE_CASE)
                    .containsMatchIn("$message ${error.optJSONObject("extensions")?.optString("code").orEmpty()}")) throw BadToken(message)
            throw IllegalStateException(message)
        }
        // The results come either as an object or as a JSON string.
        return json.optJSONObject("data")?.optJSONObject("search")
            ?.let { s -> s.optJSONObject("results") ?: JSONObject(s.optString("results").takeIf { it.startsWith("{") } ?: "{}") }
            ?: JSONObject()
    }

    /**
     * The hits, judged: the best one that is the author's and whose title scores
     * at least [CONFIDENT].
     */
    internal fun pick(results: JSONObject, title: String, author: String): SeriesHit? {
        // Every hit must match the author, so a blank author can never match.
        if (author.isBlank()) return null
        val hits = results.optJSONArray("hits") ?: return null
        val wanted = Names.plainTitle(title)
        var best: SeriesHit? = null
        for (i in 0 until hits.length()) {
            val document = hits.optJSONObject(i)?.optJSONObject("document") ?: continue
            val authors = strings(document.optJSONArray("author_names")) ?: continue
            if (authors.none { Names.authorMatch(author, it) }) continue

            val titleScore = (listOf(document.text("title")) + strings(document.optJSONArray("alternative_titles")))
                .filter { it.isNotBlank() }
                .maxOfOrNull { Names.titleScore(wanted, Names.plainTitle(it)) } ?: 0.0
            if (titleScore < CONFIDENT) continue
            // Strict comparison keeps the earliest of equally scored hits.
            if (best != null && titleScore <= best.confidence) continue

            // The featured series' name, else the first listed series name.
            val featured = document.optJSONObject("featured_series")
            val name = featured?.optJSONObject("series")?.text("name")
                ?.ifBlank { null }
                ?: strings(document.optJSONArray("series_names")).firstOrNull()
                ?: ""
            best = SeriesHit(
                name = Names.tidySeries(name),
                position = ((if (featured != null) featured.number("position") else null)
                    ?: document.number("featured_series_position")).takeIf { name.isNotBlank() },
                title = document.text("title"),
                confidence = titleScore,
            )
        }
        return best
    }

    /**
     * isNull covers a missing key as well as JSON null; both give "" here and null below, as does
     * a non-numeric value.
     */
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key).trim()

    private fun JSONObject.number(key: String): Double? =
        if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }
}
