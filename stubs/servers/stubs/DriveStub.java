// A replacement for tests and the start command, NOT Google Drive: an in-memory Drive v3 that
// checks the sign-in stand-in's tokens ("stub." + base64url(scopes) + "." + random) and serves
// files.list (q, spaces, fields, pageSize, pageToken), files.get (metadata and alt=media),
// multipart create and media update. Tests put user files here and read or replace appData files.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.StubServers.Call;

/**
 * Answers Drive v3 file calls from an in-memory map of files, taking the granted scopes straight
 * out of the bearer token instead of checking it with Google, so any token of the right shape is
 * accepted; handle routes each call by path and method to list, get, create or update, and tests
 * change the same map through the public helpers.
 */
public final class DriveStub {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    static final String APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    private static final List<String> READ = List.of("https://www.googleapis.com/auth/drive.readonly",
        "https://www.googleapis.com/auth/drive");
    private static final String ROOT = "0AStubRootFolderUk9PVA";
    private static final String APPDATA_ROOT = "0AStubAppDataFolder";

    private static final class File {
        String id, name, mime, parent, modified;
        boolean appData, trashed;
        byte[] bytes = new byte[0];
    }

    private final Map<String, File> files = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);

    DriveStub() {}

    // ── helpers for tests: "another device" and the user's own Drive ──

    /** Adds a folder under parentId (null or "root" = My Drive, "appDataFolder" = the app's space); returns its id. */
    public synchronized String addFolder(String name, String parentId) {
        return put(name, parentId, FOLDER, new byte[0], "appDataFolder".equals(parentId)).id;
    }

    /** Adds a file under parentId (null or "root" = My Drive, "appDataFolder" = the app's space); returns its id. */
    public synchronized String addFile(String name, String parentId, String mime, byte[] bytes) {
        return put(name, parentId, mime, bytes, "appDataFolder".equals(parentId)).id;
    }

    /** The text of the appData file with this name, or null when there is none. */
    public synchronized String appData(String name) {
        File f = appDataFile(name);
        return f == null ? null : new String(f.bytes, StandardCharsets.UTF_8);
    }

    /** Creates or replaces the appData file with this name, as another device would. */
    public synchronized void putAppData(String name, String text) {
        File f = appDataFile(name);
        if (f == null) put(name, "appDataFolder", "application/json", text.getBytes(StandardCharsets.UTF_8), true);
        else touch(f, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Moves a file to the trash, as the user would. */
    public synchronized void trash(String id) {
        File f = files.get(id);
        if (f != null) f.trashed = true;
    }

    /** Empties the store. */
    public synchronized void clear() {
        files.clear();
    }

    private File appDataFile(String name) {
        return files.values().stream().filter(f -> f.appData && !f.trashed && f.name.equals(name)).findFirst().orElse(null);
    }

    private File put(String name, String parent, String mime, byte[] bytes, boolean appData) {
        File f = new File();
        f.id = "1Stub" + Long.toString(ids.getAndIncrement() * 7919 + 100_000, 36) + Long.toHexString(System.nanoTime() & 0xffff);
        f.name = name;
        f.mime = mime;
        f.appData = appData;
        f.parent = appData ? APPDATA_ROOT : parent == null || parent.equals("root") ? ROOT : parent;
        files.put(f.id, f);
        touch(f, bytes);
        return f;
    }

    private static void touch(File f, byte[] bytes) {
        f.bytes = bytes;
        f.modified = Instant.now().toString();
    }

    // ── the API ──

    private static final Pattern ID = Pattern.compile("/(?:upload/)?drive/v3/files(?:/([\\w-]+))?");

    synchronized void handle(Call c) throws IOException , JSONException {
        Matcher m = ID.matcher(c.path);
        if (!m.matches()) {
            c.notFound();
            return;
        }
        List<String> scopes = scopes(c.header("Authorization"));
        if (scopes == null) {
            c.googleError(401, "UNAUTHENTICATED", "authError",
                "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential.");
            return;
        }
        boolean upload = c.path.startsWith("/upload/");
        String id = m.group(1);
        // Only these four call shapes are served: metadata-only POST or PATCH on /drive/v3/files,
        // DELETE, copy and resumable uploads, which Drive supports, all get the 404 page here.
        if (!upload && id == null && c.method.equals("GET")) list(c, scopes);
        else if (!upload && id != null && c.method.equals("GET")) get(c, scopes, id);
        else if (upload && id == null && c.method.equals("POST")) create(c, scopes);
        else if (upload && id != null && c.method.equals("PATCH")) update(c, scopes, id);
        else c.notFound();
    }

    /** The scopes a stand-in token grants, or null for a missing or ill-shaped token. */
    private static List<String> scopes(String header) {
        if (header == null || !header.startsWith("Bearer stub.")) return null;
        String[] parts = header.substring(7).trim().split("\\.");
        if (parts.length != 3 || parts[2].isEmpty()) return null;
        try {
            return Arrays.asList(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).split(" "));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Drive also serves drive-space files to narrower scopes such as drive.file or
     * drive.metadata.readonly; this stub answers 403 unless drive.readonly or drive was granted.
     */
    private static boolean may(List<String> scopes, boolean appData) {
        return appData ? scopes.contains(APPDATA) : scopes.stream().anyMatch(READ::contains);
    }

    private static void insufficient(Call c) throws IOException , JSONException {
        c.googleError(403, "PERMISSION_DENIED", "insufficientPermissions", "Request had insufficient authentication scopes.");
    }

    private static JSONObject meta(File f) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name).put("mimeType", f.mime)
            .put("parents", Catalogue.array(List.of(f.parent))).put("trashed", f.trashed).put("modifiedTime", f.modified)
            .put("spaces", Catalogue.array(List.of(f.appData ? "appDataFolder" : "drive")));
        if (!f.mime.equals(FOLDER)) o.put("size", String.valueOf(f.bytes.length)).put("md5Checksum", md5(f.bytes));
        return o;
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invalid(Call c, String param) throws IOException , JSONException {
        c.googleError(400, null, "invalid", "Invalid Value" + (param.equals("q") ? "" : ": " + param));
    }

    private void list(Call c, List<String> scopes) throws IOException , JSONException {
        List<String> spaces = Arrays.asList((c.param("spaces") == null ? "drive" : c.param("spaces")).split(","));
        if (!List.of("drive", "appDataFolder").containsAll(spaces)) {
            invalid(c, "spaces");
            return;
        }
        for (String s : spaces) if (!may(scopes, s.equals("appDataFolder"))) {
            insufficient(c);
            return;
        }
        int size = c.intParam("pageSize", 100), from = 0;
        if (size < 1 || size > 1000) {
            invalid(c, "pageSize");
            return;
        }
        Predicate<File> q;
        try {
            q = c.param("q") == null || c.param("q").isBlank() ? f -> true : new Query(c.param("q")).parse();
        } catch (IllegalArgumentException e) {
            invalid(c, "q");
            return;
        }
        try {
            // The page token is only the base64url of the start offset, where Drive's tokens are
            // opaque.
            if (c.param("pageToken") != null) from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(c.param("pageToken")), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            invalid(c, "pageToken");
            return;
        }
        List<File> hits = new ArrayList<>();
        for (File f : files.values()) if (spaces.contains(f.appData ? "appDataFolder" : "drive") && q.test(f)) hits.add(f);
        JSONObject out = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false);
        List<Object> page = new ArrayList<>();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) page.add(meta(hits.get(i)));
        out.put("files", Catalogue.array(page));
        if (from + size < hits.size())
            out.put("nextPageToken", Base64.getUrlEncoder().encodeToString(String.valueOf(from + size).getBytes(StandardCharsets.UTF_8)));
        c.json(200, StubServers.mask(out, c.param("fields") == null ? "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)" : c.param("fields")));
    }

    private File find(Call c, List<String> scopes, String id) throws IOException , JSONException {
        File f = files.get(id);
        if (f == null) {
            c.googleError(404, null, "notFound", "File not found: " + id + ".");
            return null;
        }
        if (!may(scopes, f.appData)) {
            insufficient(c);
            return null;
        }
        return f;
    }

    private void get(Call c, List<String> scopes, String id) throws IOException , JSONException {
        File f = find(c, scopes, id);
        if (f == null) return;
        if (!"media".equals(c.param("alt")))
            c.json(200, StubServers.mask(meta(f), c.param("fields") == null ? "kind,id,name,mimeType" : c.param("fields")));
        else if (f.mime.equals(FOLDER))
            c.googleError(403, null, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
        else c.send(200, f.mime, f.bytes);
    }

    private void create(Call c, List<String> scopes) throws IOException , JSONException {
        String type = c.header("Content-Type") == null ? "" : c.header("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        // Only multipart uploads are accepted; Drive also takes uploadType=media and resumable on
        // this path.
        if (!"multipart".equals(c.param("uploadType")) || !type.startsWith("multipart/related") || !b.find()) {
            c.googleError(400, null, "badContent", "Media type '" + type + "' is not supported. Valid media types: [*/*]");
            return;
        }
        // Parts: "--boundary\r\nheaders\r\n\r\nbody\r\n" ... "--boundary--"; metadata first, then the content.
        String text = new String(c.body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("\r?\n?--" + Pattern.quote(b.group(1)));
        List<String[]> found = new ArrayList<>();
        for (String p : parts) {
            int split = p.indexOf("\r\n\r\n");
            if (p.startsWith("--") || split < 0) continue;
            found.add(new String[] {p.substring(0, split), p.substring(split + 4)});
        }
        JSONObject metadata;
        try {
            metadata = found.size() == 2 ? new JSONObject(new String(found.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)) : null;
        } catch (JSONException e) {
            metadata = null;
        }
        if (metadata == null) {
            c.googleError(400, null, "badMultipart", "Malformed multipart body.");
            return;
        }
        // Only the first listed parent is used, and its id is not checked against the store,
        // whereas Drive answers 404 for a parent that does not exist.
        String parent = metadata.optJSONArray("parents") == null ? "root" : metadata.optJSONArray("parents").optString(0);
        boolean appData = parent.equals("appDataFolder");
        // Creating in My Drive here needs the full drive scope; Drive also allows it with
        // drive.file.
        if (!appData && !scopes.contains("https://www.googleapis.com/auth/drive") || appData && !scopes.contains(APPDATA)) {
            insufficient(c);
            return;
        }
        Matcher mime = Pattern.compile("(?i)content-type:\\s*([^;\\r\\n]+)").matcher(found.get(1)[0]);
        File f = put(metadata.optString("name", "Untitled"), parent, metadata.optString("mimeType", mime.find() ? mime.group(1).trim() : "application/octet-stream"),
            found.get(1)[1].getBytes(StandardCharsets.ISO_8859_1), appData);
        c.json(200, StubServers.mask(meta(f), c.param("fields") == null ? "kind,id,name,mimeType" : c.param("fields")));
    }

    private void update(Call c, List<String> scopes, String id) throws IOException , JSONException {
        // Only media updates are served; Drive also takes multipart and resumable uploads and
        // metadata-only PATCH.
        if (!"media".equals(c.param("uploadType"))) {
            c.googleError(400, null, "invalid", "Invalid Value: uploadType");
            return;
        }
        File f = find(c, scopes, id);
        if (f == null) return;
        if (!f.appData && !scopes.contains("https://www.googleapis.com/auth/drive")) {
            insufficient(c);
            return;
        }
        touch(f, c.body);
        c.json(200, StubServers.mask(meta(f), c.param("fields") == null ? "kind,id,name,mimeType" : c.param("fields")));
    }

    /**
     * The Drive search grammar the app sends: terms joined by and/or, "not", parentheses;
     * 'ID' in parents; name/mimeType with =, != or contains 'text'; trashed = true|false.
     */
    private final class Query {
        private final String q;
        private final Matcher tok;
        private String next;

        Query(String q) {
            this.q = q;
            tok = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|!=|=|\\(|\\)|[\\w.]+)").matcher(q);
            advance();
        }

        private void advance() {
            next = tok.lookingAt() ? tok.group(1) : null;
            if (next != null) tok.region(tok.end(), tok.regionEnd());
        }

        private String take() {
            if (next == null) throw new IllegalArgumentException("q");
            String t = next;
            advance();
            return t;
        }

        Predicate<File> parse() {
            Predicate<File> p = or();
            if (next != null || !q.substring(tok.regionStart()).isBlank()) throw new IllegalArgumentException("q");
            return p;
        }

        private Predicate<File> or() {
            Predicate<File> p = and();
            while ("or".equalsIgnoreCase(next)) {
                take();
                p = p.or(and());
            }
            return p;
        }

        private Predicate<File> and() {
            Predicate<File> p = term();
            while ("and".equalsIgnoreCase(next)) {
                take();
                p = p.and(term());
            }
            return p;
        }

        private Predicate<File> term() {
            String t = take();
            if (t.equalsIgnoreCase("not")) return term().negate();
            if (t.equals("(")) {
                Predicate<File> p = or();
                if (!")".equals(take())) throw new IllegalArgumentException("q");
                return p;
            }
            if (t.startsWith("'")) {
                String parent = unquote(t);
                if (!"in".equals(take()) || !"parents".equals(take())) throw new IllegalArgumentException("q");
                String want = parent.equals("root") ? ROOT : parent.equals("appDataFolder") ? APPDATA_ROOT : parent;
                return f -> f.parent.equals(want);
            }
            String op = take(), value = take();
            if (t.equals("trashed") && (op.equals("=") || op.equals("!=")) && value.matches("true|false")) {
                boolean want = value.equals("true") == op.equals("=");
                return f -> f.trashed == want;
            }
            // Drive also searches other fields, such as modifiedTime and fullText; any term but
            // name, mimeType, trashed or 'ID' in parents is rejected here as an invalid q.
            if (!value.startsWith("'") || !(t.equals("name") || t.equals("mimeType"))) throw new IllegalArgumentException("q");
            String v = unquote(value);
            boolean name = t.equals("name");
            switch (op) {
                case "=": return f -> (name ? f.name : f.mime).equals(v);
                case "!=": return f -> !(name ? f.name : f.mime).equals(v);
                case "contains": return f -> name ? f.name.toLowerCase().startsWith(v.toLowerCase()) : f.mime.contains(v);
                default: throw new IllegalArgumentException("q");
            }
        }

        private String unquote(String t) {
            return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
        }
    }
}
