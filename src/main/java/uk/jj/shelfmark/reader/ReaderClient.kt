/*
 * Serves the reader shell from app assets, the current book from a supplied file and downloaded
 * fonts from private storage, all under one fixed https host, and answers every other host with an
 * empty 403 response. shouldInterceptRequest routes each request by path prefix. Book and font
 * requests go through file(), which returns either the whole file or a single requested byte
 * range. bookFile is called again on every book request, so the file it returns can change between
 * requests. shouldOverrideUrlLoading stops navigation to any page that is not on the same host.
 */
package uk.jj.shelfmark.reader

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

/** Serves the reader shell, the book and fonts from the app's assets/private storage on an
 *  https origin, and blocks all other network. */
class ReaderClient(
    private val context: Context,
    private val bookFile: () -> File?,
) : WebViewClient() {
    companion object {
        const val HOST = "appassets.androidplatform.net"
        const val BASE = "https://$HOST"
        /**
         * Calls mkdirs on every call, so callers get a directory that exists without checking
         * first.
         */
        fun fontsDir(context: Context) = File(context.filesDir, "fonts").apply { mkdirs() }
        /**
         * Keys are lowercase extensions, and each route chooses its own fallback type when an
         * extension is not listed.
         */
        private val MIME = mapOf(
            "html" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
            "css" to "text/css", "json" to "application/json", "woff2" to "font/woff2",
            "woff" to "font/woff", "ttf" to "font/ttf", "otf" to "font/otf", "wasm" to "application/wasm",
            "svg" to "image/svg+xml", "png" to "image/png",
        )
    }

    /**
     * Returns a zero-byte body whose status text is "Not Found" only for 404 and "Blocked" for any
     * other code.
     */
    private fun empty(code: Int = 404) = WebResourceResponse(
        "text/plain", "utf-8", code, if (code == 404) "Not Found" else "Blocked",
        mapOf("Access-Control-Allow-Origin" to "*"), ByteArrayInputStream(ByteArray(0)))

    /** Partial-content response honouring `Range` headers. */
    private fun file(f: File, mime: String, req: WebResourceRequest): WebResourceResponse {
        val len = f.length()
        // The header name is matched ignoring case.
        val range = req.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
        // Only a bytes=start-end or bytes=start- form matches; a suffix form such as bytes=-500
        // does not match and gets the full 200 response.
        val match = range?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
        if (match != null) {
            val start = match.groupValues[1].toLong().coerceIn(0, maxOf(0, len - 1))
            // Example with len 1000: "bytes=200-" gives start 200 and end 999, so Content-Length
            // is 800; "bytes=5000-" clamps start to 999 and returns one byte.
            val end = (match.groupValues[2].toLongOrNull() ?: (len - 1)).coerceIn(start, len - 1)
            // The stream is moved to start and passed to BoundedStream with the range length,
            // matching Content-Length.
            val stream = FileInputStream(f).apply { channel.position(start) }
            return WebResourceResponse(mime, null, 206, "Partial Content", mapOf(
                "Content-Range" to "bytes $start-$end/$len",
                "Accept-Ranges" to "bytes",
                "Content-Length" to (end - start + 1).toString(),
                "Cache-Control" to "no-store",
            ), BoundedStream(stream, end - start + 1))
        }
        // With no usable Range header, the whole file is sent with status 200.
        return WebResourceResponse(mime, null, 200, "OK", mapOf(
            "Accept-Ranges" to "bytes", "Content-Length" to len.toString(),
            "Cache-Control" to "no-store"), FileInputStream(f))
    }

    override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url
        // Returning null leaves blob and data URLs for the WebView to handle itself.
        if (u.scheme == "blob" || u.scheme == "data") return null // internals — allow, never intercept
        if (u.host != HOST) return empty(403) // block all external network
        val path = u.path ?: return empty()
        // A missing asset or any I/O error while opening a source falls through to the catch and
        // becomes a 404.
        return try {
            when {
                path.startsWith("/reader/") -> {
                    // Dropping the leading slash gives an asset path such as "reader/index.html".
                    val name = path.removePrefix("/")
                    // Any path containing ".." is refused before assets are opened.
                    if (name.contains("..")) return empty()
                    val ext = name.substringAfterLast('.', "").lowercase()
                    // Text types get an explicit utf-8 charset.
                    WebResourceResponse(MIME[ext] ?: "application/octet-stream",
                        if (ext in setOf("html", "js", "mjs", "css", "json")) "utf-8" else null,
                        context.assets.open(name))
                }
                // The rest of the path is ignored; a null or missing book gives a 404.
                path.startsWith("/book/") -> bookFile()?.takeIf { it.exists() }
                    ?.let { file(it, "application/octet-stream", req) } ?: empty()
                path.startsWith("/font/") -> {
                    // Taking only the last path segment means "/font/a/b.ttf" resolves to b.ttf
                    // directly inside the fonts directory.
                    val f = File(fontsDir(context), File(path.removePrefix("/font/")).name)
                    if (f.exists()) file(f, MIME[f.name.substringAfterLast('.', "").lowercase()] ?: "font/ttf", req)
                    else empty()
                }
                else -> empty()
            }
        } catch (e: Exception) { empty() }
    }

    // Internal schemes load in the WebView; any URL off our host is not loaded.
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean =
        when (req.url.scheme?.lowercase()) {
            "blob", "data", "about" -> false
            else -> req.url.host != HOST
        }
}
