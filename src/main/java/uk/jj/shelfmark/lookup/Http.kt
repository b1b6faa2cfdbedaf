package uk.jj.shelfmark.lookup

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The one HTTP client for every outside call: the catalogues, Drive, Cloud TTS and the cover
 * images Coil loads.
 *
 * When the system property `shelfmark.outsideBase` is set (tests and the start command point it
 * at the local replacements in stubs/), https://HOST/PATH?QUERY is sent to BASE/HOST/PATH?QUERY
 * instead. It is unset in production, where requests go out unchanged.
 */
object Http {

    /** Names the base URL that stands in for every outside host. */
    const val OUTSIDE_BASE = "shelfmark.outsideBase"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain -> chain.proceed(outside(chain.request())) })
        .build()

    /** The request as it should go out: unchanged unless [OUTSIDE_BASE] is set. */
    internal fun outside(request: Request): Request {
        val base = System.getProperty(OUTSIDE_BASE)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty() || !request.url.isHttps) return request
        val url = request.url
        val query = url.encodedQuery?.let { "?$it" } ?: ""
        return request.newBuilder().url("$base/${url.host}${url.encodedPath}$query").build()
    }

    /**
     * Fetches [url] and reads the body as a JSON object, blocking. A 429 throws [RateLimited];
     * a failed connection or any other status outside 2xx throws an IOException, and a body that
     * is not a JSON object a JSONException.
     */
    @Throws(IOException::class, JSONException::class)
    fun getJson(url: String, headers: Map<String, String> = emptyMap()): JSONObject {
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        client.newCall(request).execute().use { resp: Response ->
            if (resp.code == 429) throw RateLimited("HTTP 429 from ${request.url.host}")
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from ${request.url.host}")
            return JSONObject(resp.body?.string().orEmpty())
        }
    }
}
