/*
 * Checks, under Robolectric, how ReaderClient answers the page's requests. Fake GET requests are
 * built against ReaderClient.BASE with chosen headers and passed to shouldInterceptRequest, and
 * the test reads the response's status, MIME type, headers and body. The book is a ten-byte text
 * file in the cache folder, so byte ranges can be checked by eye. Requests to other hosts, and
 * navigation to outside links, are checked last.
 */
package uk.jj.shelfmark.reader

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReaderClientTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val book = File(ctx.cacheDir, "b.epub").apply { writeText("0123456789") }
    private val client = ReaderClient(ctx) { book }
    private val web = WebView(ctx)

    private fun req(url: String, vararg headers: Pair<String, String>) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf(*headers)
    }

    /**
     * The !! fails the test if the client returns null, which would mean the WebView was left to
     * load the request itself.
     */
    private fun get(path: String, vararg headers: Pair<String, String>) =
        client.shouldInterceptRequest(web, req(ReaderClient.BASE + path, *headers))!!

    @Test fun servesPageBookAndFontsOnlyFromItsOwnHost() {
        val page = get("/reader/index.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<"))

        val whole = get("/book/b.epub")
        assertEquals(200, whole.statusCode)
        assertEquals("0123456789", whole.data.reader().readText())
        // Range bounds are inclusive, so bytes=2-5 gives four bytes and a 206 whose Content-Range
        // names the ten-byte total. The lowercase header name works here, and "Range" works below.
        val part = get("/book/b.epub", "range" to "bytes=2-5")
        assertEquals(206, part.statusCode)
        assertEquals("bytes 2-5/10", part.responseHeaders["Content-Range"])
        assertEquals("2345", part.data.reader().readText())
        // An open-ended range runs to the last byte, so bytes=7- of ten gives "789".
        assertEquals("789", get("/book/b.epub", "Range" to "bytes=7-").data.reader().readText())

        File(ReaderClient.fontsDir(ctx), "f.woff2").writeText("font")
        assertEquals("font/woff2", get("/font/f.woff2").mimeType)
        // A font path cannot climb out of the fonts folder, nor an asset path out of reader/.
        File(ctx.filesDir, "secret.ttf").writeText("no")
        assertEquals(404, get("/font/../secret.ttf").statusCode)
        assertEquals(404, get("/reader/../AndroidManifest.xml").statusCode)
        assertEquals(404, get("/other").statusCode)

        // Another host gets a 403 response rather than null. shouldOverrideUrlLoading returns true
        // for an outside link and false for a data: URL.
        assertEquals(403, client.shouldInterceptRequest(web, req("https://example.com/x.js"))!!.statusCode)
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.com/")))
        assertEquals(false, client.shouldOverrideUrlLoading(web, req("data:text/html,hi")))
    }
}
