// A replacement for tests and the start command, NOT the real services: one local HTTP server on
// 127.0.0.1 standing in for Open Library, iTunes search, Google Books, Hardcover, Google Drive v3
// and Google Cloud TTS (plus the cover-image hosts). The app's Http client rewrites
// https://HOST/PATH?QUERY to BASE/HOST/PATH?QUERY, so the first path segment names the host.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every stubbed host from one loopback server, reading the real host from the first path
 * segment, and accepts only the fixed keys and token above, where the real services issue and
 * check their own.
 */
public final class StubServers {
    /** The only Google Books API key the replacement accepts. */
    public static final String GOOGLE_BOOKS_KEY = "stub-books-key";
    /** The only Hardcover token the replacement accepts (sent as "Bearer ..."). */
    public static final String HARDCOVER_TOKEN = "stub-hardcover-token";
    /** The only Cloud TTS API key the replacement accepts. */
    public static final String TTS_KEY = "stub-tts-key";

    private static HttpServer server;
    private static ExecutorService pool;
    private static Catalogue catalogue;
    private static final DriveStub DRIVE = new DriveStub();

    private StubServers() {}

    /** Starts the server once; returns its base URL "http://127.0.0.1:PORT". */
    public static synchronized String start() throws IOException , JSONException {
        if (server != null) return base();
        catalogue = Catalogue.load();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-servers");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.createContext("/", StubServers::handle);
        s.start();
        server = s;
        return base();
    }

    /** Stops the server; the Drive store is kept (use drive().clear() to empty it). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** The running base URL, or null when stopped. */
    public static synchronized String base() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The in-memory Drive, for tests to add user files/folders and read or replace appData files. */
    public static DriveStub drive() {
        return DRIVE;
    }

    /** An access token of the shape the sign-in stand-in hands out, granting the given scopes. */
    public static String token(String... scopes) {
        String granted = String.join(" ", scopes);
        return "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(granted.getBytes(StandardCharsets.UTF_8))
            + "." + UUID.randomUUID().toString().replace("-", "");
    }

    static synchronized Catalogue catalogue() {
        return catalogue;
    }

    private static void handle(HttpExchange ex) {
        try {
            Call c = new Call(ex);
            try {
                route(c);
            } catch (Exception e) {
                // An unexpected failure becomes a 500 with a bare {"error": text} body, not the
                // error shape the Google APIs use.
                if (!c.sent) c.json(500, new JSONObject().put("error", String.valueOf(e)));
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static void route(Call c) throws Exception {
        String h = c.host, p = c.path;
        if (h.equals("openlibrary.org")) BookApis.openLibrary(c);
        else if (h.equals("covers.openlibrary.org")) BookApis.openLibraryCover(c);
        else if (h.equals("itunes.apple.com") && p.equals("/search")) BookApis.itunes(c);
        else if (h.endsWith(".mzstatic.com")) BookApis.appleArtwork(c);
        else if (h.equals("www.googleapis.com") && p.startsWith("/books/v1/volumes")) BookApis.googleBooks(c);
        else if (h.equals("www.googleapis.com") && (p.startsWith("/drive/v3/files") || p.startsWith("/upload/drive/v3/files"))) DRIVE.handle(c);
        else if (h.equals("books.google.com") && p.equals("/books/content")) BookApis.googleCover(c);
        else if (h.equals("api.hardcover.app") && p.equals("/v1/graphql")) BookApis.hardcover(c);
        else if (h.equals("texttospeech.googleapis.com")) TtsStub.handle(c);
        else c.notFound();
    }

    /** One request: the original host, its decoded path, query parameters, body, and the reply. */
    static final class Call {
        final HttpExchange ex;
        final String method, host, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        boolean sent;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath().substring(1);
            int slash = raw.indexOf('/');
            host = slash < 0 ? raw : raw.substring(0, slash);
            path = slash < 0 ? "/" : decode(raw.substring(slash).replace("+", "%2B"));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            body = ex.getRequestBody().readAllBytes();
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int dflt) {
            String v = params.get(name);
            if (v == null || v.isBlank()) return dflt;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return Integer.MIN_VALUE;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        }

        void json(int code, Object json) throws IOException {
            send(code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void notFound() throws IOException {
            send(404, "text/html; charset=UTF-8", ("<h1>Not Found</h1><p>" + host + path + "</p>").getBytes(StandardCharsets.UTF_8));
        }

        /** An error in the shape Google's APIs use. */
        void googleError(int code, String status, String reason, String message) throws IOException , JSONException {
            JSONObject err = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("domain", "global").put("reason", reason)));
            if (status != null) err.put("status", status);
            json(code, new JSONObject().put("error", err));
        }

        /** Google's answer to a missing (403) or wrong (400) API key; true when the key is good. */
        boolean googleKey(String accepted) throws IOException , JSONException {
            String key = param("key");
            if (key == null || key.isEmpty()) {
                googleError(403, "PERMISSION_DENIED", "forbidden",
                    "Method doesn't allow unregistered callers (callers without established identity). Please use API Key or other form of API consumer identity to call this API.");
                return false;
            }
            if (!key.equals(accepted)) {
                googleError(400, "INVALID_ARGUMENT", "badRequest", "API key not valid. Please pass a valid API key.");
                return false;
            }
            return true;
        }
    }

    // ── partial responses: Google's "fields" syntax, e.g. "nextPageToken,files(id,name)", "a/b" ──

    static Object mask(Object json, String fields) throws JSONException {
        if (fields == null || fields.isBlank() || fields.trim().equals("*")) return json;
        return apply(json, parseMask(fields.replace(" ", ""), new int[] {0}));
    }

    private static Map<String, Object> parseMask(String s, int[] pos) {
        Map<String, Object> m = new LinkedHashMap<>();
        while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
            int start = pos[0];
            while (pos[0] < s.length() && ",()".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
            String[] segs = s.substring(start, pos[0]).split("/");
            Object sub = null;
            if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = parseMask(s, pos);
                pos[0]++;
            }
            for (int i = segs.length - 1; i > 0; i--) {
                Map<String, Object> wrap = new LinkedHashMap<>();
                wrap.put(segs[i], sub);
                sub = wrap;
            }
            merge(m, segs[0], sub);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') pos[0]++;
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> m, String key, Object sub) {
        if (!m.containsKey(key)) m.put(key, sub);
        else if (m.get(key) == null || sub == null) m.put(key, null);
        else ((Map<String, Object>) sub).forEach((k, v) -> merge((Map<String, Object>) m.get(key), k, v));
    }

    @SuppressWarnings("unchecked")
    private static Object apply(Object v, Map<String, Object> mask) throws JSONException {
        if (mask == null) return v;
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v, out = new JSONArray();
            for (int i = 0; i < a.length(); i++) out.put(apply(a.opt(i), mask));
            return out;
        }
        if (!(v instanceof JSONObject)) return v;
        JSONObject o = (JSONObject) v, out = new JSONObject();
        // Names in the mask that the object lacks are dropped silently, whereas Google's APIs
        // reject an invalid field selection with a 400.
        for (Map.Entry<String, Object> e : mask.entrySet())
            if (o.has(e.getKey())) out.put(e.getKey(), apply(o.opt(e.getKey()), (Map<String, Object>) e.getValue()));
        return out;
    }
}
