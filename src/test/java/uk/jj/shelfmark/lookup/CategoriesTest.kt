/*
 * Feeds the category helpers fixed inputs, with no Android and no network. Bisac turns subject
 * tags into slash-separated paths and ranks them. AppleBooks and GoogleBooks map their own labels
 * onto those same paths. Hardcover sorts an HTTP status and body into results, BadToken or
 * RateLimited, and then picks a series hit.
 */
package uk.jj.shelfmark.lookup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CategoriesTest {
    @Test fun subjectsGiveABisacPath() {
        assertEquals("Fiction / Science Fiction / Time Travel",
            Bisac.classify(listOf("Time travel", "Science fiction", "Future, The")))
        // a catalogue's own BISAC-like tags come first; holdings tags are noise
        assertEquals("Fiction / Fantasy / Epic", Bisac.classify(listOf("Fiction / Fantasy / Epic", "Fantasy fiction")))
        // Tags that place nothing fall back to the "Unsorted" path rather than to null.
        assertEquals("Unsorted", Bisac.classify(listOf("Accessible book", "Protected DAISY", "In library")))
        assertEquals("True Crime / Murder", Bisac.classify(listOf("True crime", "Murder")))
        assertEquals("History / Military / Strategy", Bisac.classify(listOf("Military art and science", "Strategy", "China -- History")))
        assertEquals("Comics & Graphic Novels / General", Bisac.classify(emptyList(), "", "cbz"))
        // A bare top level and a path ending in General both count as weak, while a named subgenre
        // such as Romance does not.
        assertTrue(Bisac.isWeak("Fiction / General") && Bisac.isWeak("Fiction") && !Bisac.isWeak("Fiction / Romance"))
        assertTrue(Bisac.isBetter("Fiction / Classics", "Fiction / General"))
        assertFalse(Bisac.isBetter("History / General", "Fiction / Fantasy"))
    }

    @Test fun appleGenresAndGoogleCategoriesMapToPaths() {
        assertEquals(listOf("Fiction / Classics", "Fiction / Romance", "Fiction / Romance / Historical"),
            AppleBooks.paths(listOf("Classics", "Books", "Romance", "Historical Romance")))
        // From the three paths mapped above, pickHint chooses the three-segment Historical one.
        assertEquals("Fiction / Romance / Historical",
            Bisac.pickHint(AppleBooks.paths(listOf("Classics", "Books", "Romance", "Historical Romance"))))
        assertEquals("Fiction / Romance / Regency", GoogleBooks.bestPath(listOf("Fiction / Classics", "Fiction / Romance / Regency")))
        // unknown main sections are dropped; trailing General is trimmed
        assertEquals("Fiction / Fantasy", GoogleBooks.bestPath(listOf("fiction/fantasy/general", "Cookery / Italian")))
    }

    @Test fun hardcoverAnswersAreJudged() {
        assertThrows(BadToken::class.java) { Hardcover.results(401, "") }
        assertThrows(BadToken::class.java) { Hardcover.results(403, """{"error":"Invalid token"}""") }
        // A 403 counts as a bad token only when the body names an invalid token, and a bare
        // "Forbidden" is read as rate limiting.
        assertThrows(RateLimited::class.java) { Hardcover.results(403, "Forbidden") }
        assertThrows(RateLimited::class.java) { Hardcover.results(429, "") }
        // Even a 200 can fail, because the GraphQL errors array is checked: a throttling message
        // becomes RateLimited and an invalid-jwt code becomes BadToken.
        assertThrows(RateLimited::class.java) { Hardcover.results(200, """{"errors":[{"message":"Throttled: too many requests"}]}""") }
        assertThrows(BadToken::class.java) {
            Hardcover.results(200, """{"errors":[{"message":"Malformed","extensions":{"code":"invalid-jwt"}}]}""")
        }
        // results may come as a JSON string; the hit must be the author's
        val doc = """{"title":"Ozma of Oz","author_names":["L. Frank Baum"],"featured_series":{"position":3,"series":{"name":"Oz Series"}}}"""
        // The results value is put in as a string that holds JSON, not as a nested object, so
        // results has to parse it a second time.
        val results = Hardcover.results(200, JSONObject().put("data", JSONObject().put("search",
            JSONObject().put("results", """{"hits":[{"document":$doc}]}"""))).toString())
        // The hit matches even though the asked title carries a "(Oz, #3)" suffix and the author
        // is written surname first, and the series name "Oz Series" comes back as "Oz" at position
        // 3.0.
        assertEquals(SeriesHit("Oz", 3.0, "Ozma of Oz", 1.0), Hardcover.pick(results, "Ozma of Oz (Oz, #3)", "Baum, L. Frank"))
        assertNull(Hardcover.pick(results, "Ozma of Oz", "Jane Austen"))
    }
}
