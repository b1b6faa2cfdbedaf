// A replacement for tests and the start command, NOT a real catalogue service: the books the stub
// servers answer from, read from stubs/servers/catalogue.json (or -Dstubs.catalogue=PATH), plus
// the token matching the searches use and the plain cover images served for each book.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {
    final List<Book> books = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    static final class Book {
        int index, year, cover;
        String title, description, series, work;
        double position = Double.NaN;
        List<String> authors, subjects, genres, categories, alt;

        /** A 12-character volume id like Google's, fixed per title. */
        String googleId() {
            try {
                byte[] d = MessageDigest.getInstance("SHA-1").digest(title.getBytes(StandardCharsets.UTF_8));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(d).substring(0, 12);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        long appleId() {
            return 1_000_000_000L + (Integer.toUnsignedLong(title.hashCode()) % 900_000_000L);
        }

        int hardcoverId() {
            return 100_000 + index * 37;
        }

        String words() {
            return title + " " + String.join(" ", authors) + " " + String.join(" ", alt);
        }
    }

    static Catalogue load() throws IOException, JSONException {
        String file = System.getProperty("stubs.catalogue", "stubs/servers/catalogue.json");
        JSONArray arr = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONArray("books");
        Catalogue c = new Catalogue();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Book b = new Book();
            b.index = i;
            b.title = o.getString("title");
            b.authors = list(o.optJSONArray("authors"));
            b.year = o.optInt("year");
            b.subjects = list(o.optJSONArray("subjects"));
            b.genres = list(o.optJSONArray("genres"));
            b.categories = list(o.optJSONArray("categories"));
            b.alt = list(o.optJSONArray("alt"));
            b.description = o.optString("description");
            b.series = o.optString("series", null);
            if (o.has("position")) b.position = o.getDouble("position");
            b.cover = o.optInt("cover");
            b.work = o.optString("work");
            c.books.add(b);
        }
        return c;
    }

    private static List<String> list(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    static JSONArray array(Collection<?> values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    /** Lowercased, accents folded, "&" read as "and", split on anything but letters and digits. */
    static Set<String> tokens(String s) {
        if (s == null) return new LinkedHashSet<>();
        String n = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
            .replace("&", " and ").replaceAll("[^a-z0-9]+", " ").trim();
        Set<String> out = new LinkedHashSet<>();
        if (!n.isEmpty()) for (String t : n.split(" ")) out.add(t);
        return out;
    }

    /** True when every word of the query is among the words of the text; an empty query matches nothing. */
    static boolean allIn(String query, String text) {
        Set<String> q = tokens(query);
        return !q.isEmpty() && tokens(text).containsAll(q);
    }

    /** The share of the query's words found in the text (0 for an empty query). */
    static double share(String query, String text) {
        Set<String> q = tokens(query), t = tokens(text);
        if (q.isEmpty()) return 0;
        return q.stream().filter(t::contains).count() / (double) q.size();
    }

    Book byCover(int cover) {
        return books.stream().filter(b -> b.cover == cover && cover > 0).findFirst().orElse(null);
    }

    /** A JPEG of the given size in the book's own colour, with a darker band where a title would go. */
    byte[] jpeg(Book b, int w, int h) throws IOException {
        w = Math.max(1, Math.min(w, 1200));
        h = Math.max(1, Math.min(h, 1800));
        String key = b.index + ":" + w + "x" + h;
        byte[] cached = images.get(key);
        if (cached != null) return cached;
        float hue = (b.title.hashCode() & 0xffff) / 65536f;
        int base = Color.HSBtoRGB(hue, 0.5f, 0.8f), band = Color.HSBtoRGB(hue, 0.6f, 0.45f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, y > h / 5 && y < h * 2 / 5 || x < w / 16 ? band : base);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        images.put(key, out.toByteArray());
        return out.toByteArray();
    }
}
