/*
 * Talks to the Drive v3 files REST API with plain OkHttp requests that carry the bearer token.
 * Listing calls go through listAll, which keeps calling page until Drive returns no nextPageToken.
 * page builds the query URL and maps each JSON entry to a DriveFile, using json, the only path
 * that retries. readText, writeAppData and download make a single request each, and any 401 or 403
 * there becomes NeedsSignIn. appDataFileId and writeAppData work as a pair for small JSON files in
 * appDataFolder: look up the id, then pass it (or null) to write.
 */
package uk.jj.shelfmark.drive

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import uk.jj.shelfmark.lookup.Http

/**
 * Thin Google Drive v3 client over our Http client. No SDK, no binary proto.
 * The OAuth bearer token is sent directly with each request.
 */
object DriveApi {

    const val FOLDER = "application/vnd.google-apps.folder"
    private const val API = "https://www.googleapis.com/drive/v3/files"
    private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun get(token: String, url: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $token").build()

    /** Drive is rate-limiting or temporarily failing — transient; back off and retry. */
    class Busy(code: Int) : IOException("Drive is busy ($code)")

    /** GET + parse JSON, with bounded backoff on transient errors. */
    private fun json(token: String, url: String): JSONObject {
        // Backoff schedule: a transient failure on attempt 0 waits 1s, then 3s, 8s and 15s, so
        // there are at most 5 requests and 27s of sleep before attempt 4 rethrows.
        val delays = longArrayOf(1000L, 3000L, 8000L, 15000L)
        repeat(5) { attempt ->
            try {
                Http.client.newCall(get(token, url)).execute().use { r ->
                    val code = r.code
                    if (code == 401) throw NeedsSignIn()
                    if (code == 429 || code >= 500) throw Busy(code)
                    // Drive answers both quota and permission problems with 403, so the body is
                    // read to tell them apart: text containing that substring is retried as Busy,
                    // and anything else means sign-in is needed.
                    if (code == 403) {
                        val body = r.body?.string().orEmpty()
                        if (body.contains("ateLimitExceeded")) throw Busy(403)
                        throw NeedsSignIn()
                    }
                    if (!r.isSuccessful) throw IOException("Drive error $code")
                    return JSONObject(r.body?.string() ?: "{}")
                }
            } catch (e: IOException) {
                // Only Busy, reset streams and network-level failures are retried; a plain "Drive
                // error" IOException propagates on the first attempt.
                val transient = e is Busy ||
                    e.message?.contains("stream was reset") == true ||
                    e is UnknownHostException ||
                    e is SocketTimeoutException ||
                    e is ConnectException ||
                    e is SSLException ||
                    e is SocketException
                if (!transient || attempt == 4) throw e
                Thread.sleep(delays[attempt])
            }
        }
        // Every iteration either returns or throws on the last attempt, so this line only gives
        // the function a value for the compiler.
        error("unreachable")
    }

    private fun page(
        token: String, q: String, pageToken: String?, spaces: String = "drive",
    ): Pair<List<DriveFile>, String?> {
        // Limits the response to the properties DriveFile needs plus the continuation token.
        val fields = enc("nextPageToken,files(id,name,mimeType,parents,size,md5Checksum)")
        val pt = if (pageToken == null) "" else "&pageToken=${enc(pageToken)}"
        val url = "$API?q=${enc(q)}&spaces=$spaces&pageSize=1000&fields=$fields$pt"
        val listing = json(token, url)
        val arr = listing.optJSONArray("files")
        val files = mutableListOf<DriveFile>()
        if (arr != null) for (i in 0 until arr.length()) {
            val f = arr.getJSONObject(i)
            val parents = f.optJSONArray("parents")
                ?.let { p -> (0 until p.length()).map { p.getString(it) } } ?: emptyList()
            files += DriveFile(
                f.getString("id"), f.optString("name"), f.optString("mimeType"),
                parents, f.optString("size", "0").toLongOrNull() ?: 0L,
                f.optString("md5Checksum").ifBlank { null },
            )
        }
        // A missing or blank token yields null, which ends listAll's loop.
        val next = listing.optString("nextPageToken").ifBlank { null }
        return files to next
    }

    /** Direct children of the given folders, leaving out trashed items, media files, Docs and Sheets. */
    fun children(token: String, parents: List<String>): List<DriveFile> {
        if (parents.isEmpty()) return emptyList()
        // For example, ["a","b"] gives ('a' in parents or 'b' in parents) followed by the filters;
        // single quotes are stripped from ids so they cannot close the query's string literal.
        val q = "(" + parents.joinToString(" or ") { "'${it.replace("'", "")}' in parents" } + ") " +
            "and trashed=false and not mimeType contains 'image/' and not mimeType contains 'video/'" +
            " and not mimeType contains 'audio/'" +
            " and not mimeType contains 'application/vnd.google-apps.document'" +
            " and not mimeType contains 'application/vnd.google-apps.spreadsheet'"
        return listAll(token, q)
    }

    /**
     * Returns non-trashed folders sorted case-insensitively by name; unlike children, the parent
     * id is inserted into the query as given.
     */
    fun folders(token: String, parent: String): List<DriveFile> =
        listAll(token,
            "'$parent' in parents and mimeType='$FOLDER' and trashed=false")
            .sortedBy { it.name.lowercase() }

    /** Page through every result (1000/page, no arbitrary cap), reporting
     *  the running count after each page. */
    fun listAll(token: String, q: String, onProgress: (Int) -> Unit = {}): List<DriveFile> {
        val all = mutableListOf<DriveFile>()
        var pt: String? = null
        do {
            val (page, next) = page(token, q, pt)
            all += page
            pt = next
            // Reports the cumulative count, e.g. 1000, 2000 and then 2350 for 2350 results.
            onProgress(all.size)
        } while (pt != null)
        return all
    }

    // ── appdata text files ──

    fun appDataFileId(token: String, name: String): String? =
        page(token, "name='$name' and trashed=false", null, "appDataFolder")
            .first.firstOrNull()?.id

    /**
     * Fetches the raw content via alt=media in one attempt with no retry; an absent body gives "".
     */
    fun readText(token: String, id: String): String =
        Http.client.newCall(get(token, "$API/$id?alt=media")).execute().use { r ->
            val code = r.code
            if (code == 401 || code == 403) throw NeedsSignIn()
            if (!r.isSuccessful) throw IOException("Drive error $code")
            r.body?.string().orEmpty()
        }

    /** Create (multipart) or overwrite (media) a small JSON file in appDataFolder. */
    fun writeAppData(token: String, name: String, fileId: String?, content: String) {
        val json = "application/json".toMediaType()
        // An existing id is overwritten in place by a media PATCH that leaves name and parents
        // untouched, while null creates a new file in appDataFolder.
        val req = if (fileId != null) {
            Request.Builder()
                .url("$UPLOAD/$fileId?uploadType=media")
                .header("Authorization", "Bearer $token")
                .patch(content.toRequestBody(json)).build()
        } else {
            val meta = JSONObject()
                .put("name", name)
                .put("parents", JSONArray().put("appDataFolder"))
                .toString()
            // A random boundary keeps the separator from colliding with the JSON content.
            val boundary = UUID.randomUUID().toString()
            // Parts go metadata first and content second, the order a multipart upload requires.
            val body = MultipartBody.Builder(boundary).setType("multipart/related".toMediaType())
                .addPart(
                    "application/json; charset=UTF-8".toMediaType().let { meta.toRequestBody(it) },
                )
                .addPart(content.toRequestBody(json))
                .build()
            Request.Builder()
                .url("$UPLOAD?uploadType=multipart")
                .header("Authorization", "Bearer $token")
                .post(body).build()
        }
        Http.client.newCall(req).execute().use { r ->
            val code = r.code
            if (code == 401 || code == 403) throw NeedsSignIn()
            if (!r.isSuccessful) throw IOException("Drive upload failed ($code)")
        }
    }

    /** Stream a file's bytes to [dest], reporting bytes-so-far. Written to a .part file first, then moved into place. */
    fun download(token: String, id: String, dest: File, onProgress: (Long) -> Unit = {}) {
        Http.client.newCall(get(token, "$API/$id?alt=media")).execute().use { r ->
            val code = r.code
            if (code == 401 || code == 403) throw NeedsSignIn()
            if (!r.isSuccessful) throw IOException("Download failed ($code)")
            // Placing the .part file beside dest keeps the rename on one filesystem, and an
            // interrupted download leaves only the .part file behind.
            val part = File(dest.parentFile, dest.name + ".part")
            var done = 0L
            r.body!!.source().inputStream().use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buf)
                        // read returns -1 at end of stream, which ends the copy.
                        if (read <= 0) break
                        out.write(buf, 0, read)
                        done += read
                        onProgress(done)
                    }
                }
            }
            // The fallback copyTo is called without overwrite, so it throws if dest already exists
            // and leaves the .part file in place.
            if (!part.renameTo(dest)) { part.copyTo(dest); part.delete() }
        }
    }
}
