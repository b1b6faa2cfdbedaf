/*
 * Searches the iTunes Search API for ebooks matching a title and author, keeps the best-scoring
 * hit and turns its Apple genre names into BISAC-style shelf paths. find builds the search term
 * and request URL, then scores up to five results with matchScore. It keeps the highest scorer at
 * or above 0.5 and builds a Found from that result, calling paths for the genres. paths looks each
 * genre up in the GENRES table, drops the too-generic IGNORE terms and otherwise falls back to
 * Bisac.MAIN. Both tables are read-only, so calls share no changing state.
 */
package uk.jj.shelfmark.lookup

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONException
import java.io.IOException

/** Apple Books lookup: iTunes search, with Apple genre names mapped to BISAC paths. */
object AppleBooks {
    // Lowercase Apple genre names to BISAC paths.
    private val GENRES = mapOf(
        "fiction & literature" to "Fiction",
        "sci-fi & fantasy" to "Fiction",
        "mysteries & thrillers" to "Fiction / Thrillers",
        "crime & thrillers" to "Fiction / Thrillers",
        "romance" to "Fiction / Romance",
        "action & adventure" to "Fiction / Action & Adventure",
        "classics" to "Fiction / Classics", "literary fiction" to "Fiction / Literary",
        "literary" to "Fiction / Literary", "historical fiction" to "Fiction / Historical",
        "historical" to "Fiction / Historical",
        "horror" to "Fiction / Horror", "westerns" to "Fiction / Westerns",
        "short stories" to "Fiction / Short Stories (single author)",
        "erotica" to "Fiction / Erotica", "religious" to "Fiction / Religious",
        "family" to "Fiction / Family Life",
        "fairy tales, myths & fables" to "Fiction / Fairy Tales, Folk Tales, Legends & Mythology",
        "science fiction" to "Fiction / Science Fiction",
        "fantasy" to "Fiction / Fantasy",
        "epic" to "Fiction / Fantasy / Epic",
        "epic fantasy" to "Fiction / Fantasy / Epic",
        "contemporary fantasy" to "Fiction / Fantasy / Contemporary",
        "paranormal fantasy" to "Fiction / Fantasy / Paranormal",
        "historical fantasy" to "Fiction / Fantasy / Historical",
        "adventure sci-fi" to "Fiction / Science Fiction / Action & Adventure",
        "high tech sci-fi" to "Fiction / Science Fiction / Hard Science Fiction",
        "science fiction & literature" to "Fiction / Science Fiction",
        "hard-boiled" to "Fiction / Mystery & Detective / Hard-Boiled",
        "hard-boiled mysteries" to "Fiction / Mystery & Detective / Hard-Boiled",
        "police procedural" to "Fiction / Mystery & Detective / Police Procedural",
        "women sleuths" to "Fiction / Mystery & Detective / Women Sleuths",
        "british detectives" to "Fiction / Mystery & Detective / Traditional",
        "cozy" to "Fiction / Mystery & Detective / Cozy",
        "cozy mysteries" to "Fiction / Mystery & Detective / Cozy",
        "historical mysteries" to "Fiction / Mystery & Detective / Historical",
        "contemporary" to "Fiction / Romance / Contemporary",
        "contemporary romance" to "Fiction / Romance / Contemporary",
        "historical romance" to "Fiction / Romance / Historical",
        "paranormal romance" to "Fiction / Romance / Paranormal",
        "paranormal" to "Fiction / Romance / Paranormal",
        "romantic suspense" to "Fiction / Romance / Suspense",
        "suspense" to "Fiction / Romance / Suspense",
        "romantic comedy" to "Fiction / Romance / Romantic Comedy",
        "young adult" to "Young Adult Fiction", "kids" to "Juvenile Fiction",
        "children & teens" to "Juvenile Fiction", "manga" to "Comics & Graphic Novels / Manga",
        "graphic novels" to "Comics & Graphic Novels",
        "biographies & memoirs" to "Biography & Autobiography",
        "biography" to "Biography & Autobiography",
        "business & personal finance" to "Business & Economics",
        "investing" to "Business & Economics / Investments & Securities",
        "management & leadership" to "Business & Economics / Management",
        "personal finance" to "Business & Economics / Personal Finance",
        "economics" to "Business & Economics / Economics",
        "marketing & sales" to "Business & Economics / Marketing",
        "careers" to "Business & Economics / Careers",
        "entrepreneurship" to "Business & Economics / Entrepreneurship",
        "computers & internet" to "Computers", "programming" to "Computers / Programming",
        "cookbooks, food & wine" to "Cooking", "food & drink" to "Cooking",
        "health, mind & body" to "Health & Fitness", "health & fitness" to "Health & Fitness",
        "diet & nutrition" to "Health & Fitness / Diet & Nutrition",
        "fitness" to "Health & Fitness / Exercise",
        "self-improvement" to "Self-Help", "self-development" to "Self-Help",
        "spirituality" to "Body, Mind & Spirit",
        "military" to "History / Military", "military history" to "History / Military",
        "europe" to "History / Europe", "united states" to "History / United States",
        "world" to "History / World", "ancient" to "History / Ancient", "asia" to "History / Asia",
        "middle east" to "History / Middle East", "africa" to "History / Africa",
        "humour" to "Humor", "lifestyle & home" to "House & Home",
        "parenting" to "Family & Relationships / Parenting",
        "politics & current events" to "Political Science",
        "politics & current affairs" to "Political Science",
        "professional & technical" to "Technology & Engineering",
        "engineering" to "Technology & Engineering",
        "foreign languages" to "Foreign Language Study",
        "words & language" to "Language Arts & Disciplines",
        "dictionaries & thesauruses" to "Reference / Dictionaries",
        "religion & spirituality" to "Religion", "christianity" to "Religion / Christianity",
        "buddhism" to "Religion / Buddhism",
        "islam" to "Religion / Islam", "judaism" to "Religion / Judaism",
        "hinduism" to "Religion / Hinduism",
        "science & nature" to "Science", "physics" to "Science / Physics",
        "astronomy" to "Science / Astronomy", "chemistry" to "Science / Chemistry",
        "life sciences" to "Science / Life Sciences",
        "earth sciences" to "Science / Earth Sciences",
        "environment" to "Science / Environmental Science",
        "sports & outdoors" to "Sports & Recreation", "travel & adventure" to "Travel",
        "arts & entertainment" to "Art", "art & architecture" to "Art",
        "art history" to "Art / History",
        "film" to "Performing Arts / Film", "theatre" to "Performing Arts / Theater",
        "theater" to "Performing Arts / Theater", "fashion" to "Design / Fashion",
        "games" to "Games & Activities",
    )

    // Too generic to be a shelf claim.
    private val IGNORE = setOf("books", "non-fiction", "nonfiction")

    /**
     * Returns null when the response has no results array or no result scores at least 0.5;
     * network and JSON errors are not caught here and reach the caller as the declared exceptions.
     */
    @Throws(IOException::class, JSONException::class)
    fun find(title: String, author: String, country: String = "gb"): Found? {
        // Cuts any subtitle after the first colon and skips blank parts, so "Dune: Deluxe Edition"
        // by "Frank Herbert" searches "Dune Frank Herbert", and an empty author leaves just "Dune"
        // with no trailing space.
        val q = (listOf(title.substringBefore(":").trim(), author)).filter { it.isNotBlank() }.joinToString(" ")
        // The URL builder percent-encodes the term; the country is lowercased and becomes "gb"
        // when blank, and limit 5 caps how many candidates get scored.
        val url = "https://itunes.apple.com/search".toHttpUrl().newBuilder()
            .addQueryParameter("term", q)
            .addQueryParameter("media", "ebook").addQueryParameter("entity", "ebook")
            .addQueryParameter("limit", "5").addQueryParameter("country", country.lowercase().ifBlank { "gb" })
            .build()
        // optJSONArray gives null when "results" is missing or is not an array, which ends the
        // lookup with no match.
        val results = Http.getJson(url.toString()).optJSONArray("results") ?: return null
        // best.confidence holds the winning score so far; the strict comparison below means that
        // on a tied score the earlier result is kept.
        var best: Found? = null
        for (i in 0 until results.length()) {
            val item = results.getJSONObject(i)
            // Splits multi-author credits on "&", "," or a spaced " and ", so "Ann Lee & Bo Kim,
            // Cy Poe" yields three names, while a name such as "Sandra" is not split because the
            // word must have spaces around it.
            val artists = item.optString("artistName").split(Regex("\\s*(?:&|,| and )\\s*")).filter { it.isNotBlank() }
            val trackName = item.optString("trackName")
            // The score is computed from the caller's full title, subtitle included, not from the
            // shortened search term.
            val hitScore = matchScore(title, author, trackName, artists)
            // Keep only results that clear the threshold and beat the current best.
            if (hitScore < 0.5 || (best != null && hitScore <= best.confidence)) continue
            // The raw genre names are stored on the result alongside their mapped paths.
            val genres = strings(item.optJSONArray("genres"))
            // The first credited artist becomes the author, or "" if none. The artwork URL has its
            // 100x100 size token rewritten to 600x600. HTML tags in the description become spaces
            // before runs of whitespace collapse, so "<p>Hi</p><b>there</b>" ends as "Hi there".
            best = Found(
                item.optString("trackName"), artists.firstOrNull() ?: "",
                genres,
                paths(genres),
                item.optString("artworkUrl100").takeIf { it.isNotBlank() }?.replace("100x100", "600x600"),
                description = item.optString("description")
                    .replace(Regex("<[^>]+>"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim(),
                confidence = hitScore,
            )
        }
        // Still null here if every result fell below the threshold.
        return best
    }

    /**
     * Turns U+2011 and U+2010 hyphens into ASCII '-' after lowercasing, so a "Sci‑Fi & Fantasy"
     * written with a non-breaking hyphen still matches its table key. Output keeps the input order
     * and is not deduplicated, so "Fiction & Literature" plus "Sci-Fi & Fantasy" gives "Fiction"
     * twice. Names found nowhere are dropped.
     */
    fun paths(genres: List<String>): List<String> = genres.mapNotNull { raw ->
        val k = raw.lowercase().replace('\u2011', '-').replace('\u2010', '-').trim()
        // The table is tried first, so "Humour" gives "Humor". Only a name missing from it is
        // compared case-insensitively with Bisac.MAIN, and the Bisac entry's own spelling is
        // returned.
        when {
            // IGNORE is checked before both lookups, so "Books" never yields a path even if
            // Bisac.MAIN had a matching entry.
            k in IGNORE -> null
            else -> GENRES[k] ?: Bisac.MAIN.firstOrNull { it.equals(k, true) }
        }
    }
}
