// A replacement for tests and the start command, NOT the real services: Open Library (search.json,
// works, covers), iTunes Search (ebooks, artwork), Google Books (volumes, cover images) and
// Hardcover's GraphQL search, each answering from the stub catalogue in its own response shape.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.Catalogue.Book;
import stubs.StubServers.Call;

final class BookApis {
    private BookApis() {}

    private static List<Book> books() {
        return StubServers.catalogue().books;
    }

    private static Object number(double d) {
        return d == Math.rint(d) ? (Object) (int) d : (Object) d;
    }

    /** Books whose title is exactly the query come first; otherwise catalogue order. */
    private static List<Book> exactFirst(List<Book> hits, String title) {
        Set<String> t = Catalogue.tokens(title);
        hits.sort(Comparator.comparing(b -> !Catalogue.tokens(b.title).equals(t)));
        return hits;
    }

    // ── Open Library ──

    static void openLibrary(Call c) throws IOException , JSONException {
        Matcher work = Pattern.compile("/works/(OL\\d+W)\\.json").matcher(c.path);
        if (c.path.equals("/search.json")) openLibrarySearch(c);
        else if (work.matches()) openLibraryWork(c, work.group(1));
        else c.notFound();
    }

    private static void openLibrarySearch(Call c) throws IOException , JSONException {
        String title = c.param("title"), author = c.param("author"), q = c.param("q");
        int limit = c.intParam("limit", 100), page = c.intParam("page", 1), offset = c.intParam("offset", -1);
        if (limit == Integer.MIN_VALUE || page == Integer.MIN_VALUE || offset == Integer.MIN_VALUE || limit < 0 || page < 1) {
            c.json(422, new JSONObject().put("detail", "limit, page and offset must be whole numbers"));
            return;
        }
        List<Book> hits = new ArrayList<>();
        boolean any = title != null || author != null || q != null;
        for (Book b : books()) {
            if (!any) break;
            if (title != null && !Catalogue.allIn(title, b.title + " " + String.join(" ", b.alt))) continue;
            if (author != null && b.authors.stream().noneMatch(a -> Catalogue.allIn(author, a))) continue;
            if (q != null && !Catalogue.allIn(q, b.words() + " " + String.join(" ", b.subjects))) continue;
            hits.add(b);
        }
        // Ranking in this stub is only exact title first, then catalogue order, unlike Open
        // Library, whose search orders hits by relevance.
        exactFirst(hits, title != null ? title : q);
        int start = offset >= 0 ? offset : (page - 1) * limit;
        JSONArray docs = new JSONArray();
        for (int i = start; i < Math.min(hits.size(), start + limit); i++) {
            Book b = hits.get(i);
            JSONObject d = new JSONObject().put("key", "/works/" + b.work).put("type", "work").put("title", b.title)
                .put("author_name", Catalogue.array(b.authors)).put("subject", Catalogue.array(b.subjects))
                .put("first_publish_year", b.year).put("language", new JSONArray().put("eng"));
            if (b.cover > 0) d.put("cover_i", b.cover);
            docs.put(d);
        }
        c.json(200, new JSONObject().put("numFound", hits.size()).put("start", start).put("numFoundExact", true)
            .put("docs", StubServers.mask(docs, c.param("fields"))).put("q", q == null ? "" : q));
    }

    private static void openLibraryWork(Call c, String id) throws IOException , JSONException {
        Book b = books().stream().filter(x -> x.work.equals(id)).findFirst().orElse(null);
        if (b == null) {
            c.json(404, new JSONObject().put("error", "notfound").put("key", "/works/" + id));
            return;
        }
        JSONObject w = new JSONObject().put("key", "/works/" + id).put("title", b.title)
            .put("type", new JSONObject().put("key", "/type/work"))
            .put("subjects", Catalogue.array(b.subjects)).put("first_publish_date", String.valueOf(b.year))
            .put("description", new JSONObject().put("type", "/type/text").put("value", b.description));
        if (b.cover > 0) w.put("covers", new JSONArray().put(b.cover));
        c.json(200, w);
    }

    static void openLibraryCover(Call c) throws IOException {
        Matcher m = Pattern.compile("/b/id/(\\d+)-([SML])\\.jpg").matcher(c.path);
        Book b = m.matches() ? StubServers.catalogue().byCover(Integer.parseInt(m.group(1))) : null;
        if (b == null) {
            // An unknown cover id gets a 404 here, while Open Library's cover service answers with
            // a blank image unless default=false is asked for.
            c.notFound();
            return;
        }
        int w = m.group(2).equals("S") ? 45 : m.group(2).equals("M") ? 180 : 360;
        c.send(200, "image/jpeg", StubServers.catalogue().jpeg(b, w, w * 3 / 2));
    }

    // ── iTunes Search ──

    static void itunes(Call c) throws IOException , JSONException {
        String country = c.param("country") == null ? "us" : c.param("country").toLowerCase(Locale.ROOT);
        if (!country.matches("[a-z]{2}")) {
            c.json(400, new JSONObject().put("errorMessage", "Invalid value(s) for key(s): [country]")
                .put("queryParameters", new JSONObject().put("country", "ISO-2A country code").put("term", "A search string")));
            return;
        }
        String term = c.param("term"), media = c.param("media"), entity = c.param("entity");
        int limit = Math.max(1, Math.min(200, c.intParam("limit", 50)));
        boolean ebooks = (media == null || media.equals("ebook") || media.equals("all")) && (entity == null || entity.equals("ebook"));
        // Every country but gb and us gets EUR here, unlike iTunes Search, which prices in the
        // storefront's own currency, such as JPY for jp.
        String currency = country.equals("gb") ? "GBP" : country.equals("us") ? "USD" : "EUR";
        JSONArray results = new JSONArray();
        for (Book b : books()) {
            if (!ebooks || term == null || results.length() >= limit || !Catalogue.allIn(term, b.words())) continue;
            long id = b.appleId();
            String art = "https://is1-ssl.mzstatic.com/image/thumb/Publication/v4/" + id + "/cover.jpg/";
            String slug = String.join("-", Catalogue.tokens(b.title));
            results.put(new JSONObject().put("kind", "ebook").put("trackId", id).put("trackName", b.title)
                .put("trackCensoredName", b.title).put("artistId", 1_500_000_000L + Math.abs(b.authors.hashCode() % 1000))
                .put("artistName", String.join(" & ", b.authors)).put("genres", Catalogue.array(b.genres))
                .put("description", "<p><b>" + b.title + "</b></p><p>" + b.description + "</p>")
                .put("artworkUrl60", art + "60x60bb.jpg").put("artworkUrl100", art + "100x100bb.jpg")
                .put("trackViewUrl", "https://books.apple.com/" + country + "/book/" + slug + "/id" + id + "?uo=4")
                .put("releaseDate", String.format(Locale.ROOT, "%04d-01-01T08:00:00Z", b.year))
                .put("price", 0.0).put("formattedPrice", "Free").put("currency", currency));
        }
        c.send(200, "text/javascript; charset=utf-8",
            new JSONObject().put("resultCount", results.length()).put("results", results).toString().getBytes("UTF-8"));
    }

    static void appleArtwork(Call c) throws IOException {
        Matcher m = Pattern.compile(".*/(\\d+)/[^/]+\\.jpg/(\\d+)x(\\d+)bb\\.(jpg|png|webp)").matcher(c.path);
        Book b = m.matches() ? books().stream().filter(x -> String.valueOf(x.appleId()).equals(m.group(1))).findFirst().orElse(null) : null;
        if (b == null) {
            c.notFound();
            return;
        }
        int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
        c.send(200, "image/jpeg", StubServers.catalogue().jpeg(b, Math.min(w, h * 2 / 3), h));
    }

    // ── Google Books ──

    private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?(?:\"([^\"]*)\"|(\\S+))");

    static void googleBooks(Call c) throws IOException , JSONException {
        if (!c.googleKey(StubServers.GOOGLE_BOOKS_KEY)) return;
        String rest = c.path.substring("/books/v1/volumes".length());
        if (rest.isEmpty() || rest.equals("/")) googleSearch(c);
        else if (rest.matches("/[\\w-]+")) {
            String id = rest.substring(1);
            Book b = books().stream().filter(x -> x.googleId().equals(id)).findFirst().orElse(null);
            if (b == null) c.googleError(404, null, "notFound", "The volume ID could not be found.");
            else c.json(200, StubServers.mask(volume(b), c.param("fields")));
        } else c.notFound();
    }

    private static void googleSearch(Call c) throws IOException , JSONException {
        String q = c.param("q"), printType = c.param("printType") == null ? "all" : c.param("printType");
        int max = c.intParam("maxResults", 10), start = c.intParam("startIndex", 0);
        if (q == null || q.isBlank()) {
            c.googleError(400, null, "queryRequired", "Missing query.");
            return;
        }
        if (max < 0 || max > 40) {
            c.googleError(400, "INVALID_ARGUMENT", "invalid", "Invalid value '" + c.param("maxResults") + "'. Values must be within the range: [0, 40]");
            return;
        }
        if (start < 0 || !List.of("all", "books", "magazines").contains(printType)) {
            c.googleError(400, "INVALID_ARGUMENT", "invalid", "Invalid value at 'start_index' or 'print_type'");
            return;
        }
        List<Book> hits = new ArrayList<>();
        // Hits keep catalogue order and orderBy is never read in this stub, while Google Books
        // sorts by relevance by default and by date with orderBy=newest.
        for (Book b : books()) if (!printType.equals("magazines") && googleMatch(q, b)) hits.add(b);
        JSONObject out = new JSONObject().put("kind", "books#volumes").put("totalItems", hits.size());
        if (start < hits.size() && max > 0) {
            JSONArray items = new JSONArray();
            for (Book b : hits.subList(start, Math.min(hits.size(), start + max))) items.put(volume(b));
            out.put("items", items);
        }
        c.json(200, StubServers.mask(out, c.param("fields")));
    }

    private static boolean googleMatch(String q, Book b) {
        Matcher m = TERM.matcher(q);
        boolean any = false;
        while (m.find()) {
            String op = m.group(1) == null ? "" : m.group(1).toLowerCase(Locale.ROOT);
            String v = m.group(2) != null ? m.group(2) : m.group(3);
            if (Catalogue.tokens(v).isEmpty()) continue;
            any = true;
            boolean ok;
            switch (op) {
                case "intitle": ok = Catalogue.allIn(v, b.title + " " + String.join(" ", b.alt)); break;
                case "inauthor": ok = b.authors.stream().anyMatch(a -> Catalogue.allIn(v, a)); break;
                case "subject": ok = b.categories.stream().anyMatch(s -> Catalogue.allIn(v, s)); break;
                case "": ok = Catalogue.allIn(v, b.words() + " " + String.join(" ", b.categories)); break;
                // Operators such as isbn: or inpublisher: never match in this stub, although
                // Google Books searches by them.
                default: ok = false;
            }
            if (!ok) return false;
        }
        return any;
    }

    private static JSONObject volume(Book b) throws JSONException {
        String id = b.googleId();
        String img = "http://books.google.com/books/content?id=" + id + "&printsec=frontcover&img=1&zoom=";
        JSONObject info = new JSONObject().put("title", b.title).put("authors", Catalogue.array(b.authors))
            .put("publishedDate", String.valueOf(b.year)).put("description", "<p>" + b.description + "</p>")
            .put("printType", "BOOK").put("categories", Catalogue.array(b.categories)).put("language", "en")
            .put("imageLinks", new JSONObject().put("smallThumbnail", img + "5&edge=curl&source=gbs_api")
                .put("thumbnail", img + "1&edge=curl&source=gbs_api"))
            .put("infoLink", "http://books.google.com/books?id=" + id + "&dq=&hl=&source=gbs_api");
        if (b.series != null && !Double.isNaN(b.position))
            info.put("seriesInfo", new JSONObject().put("kind", "books#volume_series_info")
                .put("bookDisplayNumber", String.valueOf(number(b.position)))
                .put("volumeSeries", new JSONArray().put(new JSONObject()
                    .put("seriesId", Integer.toHexString(b.series.hashCode())).put("seriesBookType", "ISSUE")
                    .put("orderNumber", (int) b.position))));
        return new JSONObject().put("kind", "books#volume").put("id", id).put("etag", Integer.toHexString(b.description.hashCode()))
            .put("selfLink", "https://www.googleapis.com/books/v1/volumes/" + id).put("volumeInfo", info);
    }

    static void googleCover(Call c) throws IOException {
        String id = c.param("id");
        Book b = id == null ? null : books().stream().filter(x -> x.googleId().equals(id)).findFirst().orElse(null);
        if (b == null) {
            c.notFound();
            return;
        }
        int zoom = Math.max(1, c.intParam("zoom", 1));
        int w = zoom == 5 ? 80 : 128 * Math.min(zoom, 4);
        c.send(200, "image/jpeg", StubServers.catalogue().jpeg(b, w, w * 3 / 2));
    }

    // ── Hardcover GraphQL (only the search field) ──

    private static final Pattern SEARCH = Pattern.compile("\\bsearch\\s*\\(([^)]*)\\)\\s*\\{([^}]*)\\}");
    private static final Pattern ARG = Pattern.compile("(\\w+)\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\$\\w+|-?\\d+)");

    static void hardcover(Call c) throws IOException , JSONException {
        if (!c.method.equals("POST")) {
            c.json(405, graphError("only POST is supported", "method-not-allowed"));
            return;
        }
        String auth = c.header("Authorization") == null ? "" : c.header("Authorization").trim();
        if (!auth.regionMatches(true, 0, "Bearer ", 0, 7) || !auth.substring(7).trim().equals(StubServers.HARDCOVER_TOKEN)) {
            c.json(401, graphError("Unable to verify token", "invalid-jwt"));
            return;
        }
        JSONObject body, vars;
        try {
            body = new JSONObject(c.text());
            vars = body.optJSONObject("variables") == null ? new JSONObject() : body.optJSONObject("variables");
        } catch (JSONException e) {
            c.json(400, graphError("invalid request body: " + e.getMessage(), "invalid-json"));
            return;
        }
        Matcher m = SEARCH.matcher(body.optString("query"));
        if (!m.find() || !m.group(2).contains("results")) {
            c.json(200, graphError("field not found in type: 'query_root' (only search { results } is served)", "validation-failed"));
            return;
        }
        JSONObject args = new JSONObject();
        Matcher a = ARG.matcher(m.group(1));
        while (a.find()) {
            String v = a.group(2);
            if (v.startsWith("$")) {
                if (!vars.has(v.substring(1))) {
                    c.json(200, graphError("expecting a value for non-nullable variable: \"" + v.substring(1) + "\"", "validation-failed"));
                    return;
                }
                args.put(a.group(1), vars.get(v.substring(1)));
            } else args.put(a.group(1), v.startsWith("\"") ? new JSONArray("[" + v + "]").getString(0) : v);
        }
        String q = args.optString("query"), type = args.optString("query_type", "Book");
        int perPage = Math.max(1, args.optInt("per_page", 25)), page = Math.max(1, args.optInt("page", 1));
        // Only book searches are answered here, while Hardcover's search also takes other query
        // types, such as authors or series.
        if (!type.equalsIgnoreCase("book") && !type.equalsIgnoreCase("books")) {
            c.json(200, graphError("query_type " + type + " is not served here", "validation-failed"));
            return;
        }
        List<Book> hits = books().stream().filter(b -> Catalogue.share(q, b.words()) >= 0.5)
            .sorted(Comparator.comparingDouble((Book b) -> -Catalogue.share(q, b.words())))
            .collect(Collectors.toList());
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(hits.size(), page * perPage); i++)
            out.put(new JSONObject().put("document", hardcoverDocument(hits.get(i)))
                .put("text_match", (long) (Catalogue.share(q, hits.get(i).words()) * 1_000_000)));
        JSONObject results = new JSONObject().put("found", hits.size()).put("hits", out).put("out_of", books().size())
            .put("page", page).put("request_params", new JSONObject().put("collection_name", "Book_production")
                .put("per_page", perPage).put("q", q));
        c.json(200, new JSONObject().put("data", new JSONObject().put("search", new JSONObject().put("results", results))));
    }

    private static JSONObject graphError(String message, String code) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message)
            .put("extensions", new JSONObject().put("code", code))));
    }

    private static JSONObject hardcoverDocument(Book b) throws JSONException {
        JSONObject d = new JSONObject().put("id", String.valueOf(b.hardcoverId())).put("title", b.title)
            .put("slug", String.join("-", Catalogue.tokens(b.title))).put("author_names", Catalogue.array(b.authors))
            .put("alternative_titles", Catalogue.array(b.alt)).put("release_year", b.year)
            .put("genres", Catalogue.array(b.genres.stream().filter(g -> !g.equals("Books")).collect(Collectors.toList())))
            .put("users_count", 1000 - b.index * 7)
            .put("series_names", b.series == null ? new JSONArray() : new JSONArray().put(b.series));
        if (b.series == null) return d.put("featured_series", JSONObject.NULL).put("featured_series_position", JSONObject.NULL);
        long count = books().stream().filter(x -> b.series.equals(x.series)).count();
        Object position = Double.isNaN(b.position) ? JSONObject.NULL : number(b.position);
        return d.put("featured_series_position", position).put("featured_series", new JSONObject().put("position", position)
            .put("unreleased", false).put("series", new JSONObject().put("id", Math.abs(b.series.hashCode() % 100_000))
                .put("name", b.series).put("books_count", count).put("primary_books_count", count)));
    }
}
