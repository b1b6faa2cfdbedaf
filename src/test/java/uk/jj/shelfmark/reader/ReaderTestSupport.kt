package uk.jj.shelfmark.reader

import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The activity's page view, which it keeps private. */
internal fun web(a: ReaderActivity) =
    ReaderActivity::class.java.getDeclaredField("web").apply { isAccessible = true }.get(a) as WebView

/** Hands an event to [a] the way the page does, through the "Android" bridge object. */
internal fun postFromPage(a: ReaderActivity, type: String, vararg kv: Pair<String, Any>) =
    (shadowOf(web(a)).getJavascriptInterface("Android") as ReaderActivity.Bridge)
        .post(JSONObject(mapOf("type" to type, *kv)).toString())
