package uk.jj.shelfmark

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import stubs.StubServers
import uk.jj.shelfmark.ui.MainActivity

/**
 * The start (not a test): `mvn -B test -Pstart`. Runs the real App and MainActivity under Robolectric,
 * with the stub servers standing in for the outside hosts, visits the screens and writes a PNG of
 * each to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test fun start() {
        System.setProperty("shelfmark.outsideBase", StubServers.start())
        // Android's all-files check reads the first external volume, which Robolectric lacks by default.
        ShadowEnvironment.addExternalDir("sdcard")
        // Frames come only as the clock moves, so a spinning indicator cannot keep the looper busy for ever.
        ShadowChoreographer.setPaused(true)
        val app = ApplicationProvider.getApplicationContext<Context>()
        onWifiCharged(app)
        // A book on the phone's storage that the starter set lacks, for the scan and the look-ups to find.
        File(android.os.Environment.getExternalStorageDirectory(), "Download/H. G. Wells - The War of the Worlds.txt").apply {
            parentFile!!.mkdirs()
            writeText("THE WAR OF THE WORLDS\n\nBy H. G. Wells\n\n" + "No one would have believed in the last years of the " +
                "nineteenth century that this world was being watched keenly and closely by intelligences greater than man's.\n".repeat(400))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        shot(activity, "home")
        for ((label, name) in listOf("Library" to "library", "Categories" to "cats", "More" to "more")) {
            click(activity, label)
            shot(activity, name)
        }
        // From More: the stats and settings screens, each closed again with Back.
        for ((label, name) in listOf("Reading stats" to "stats", "Settings" to "settings")) {
            click(activity, label)
            shot(activity, name)
            if (name == "settings") click(activity, "Scan the phone for books now")
            activity.onBackPressedDispatcher.onBackPressed()
            settle(1000)
        }
        click(activity, "Help")
        shot(activity, "help")
        // The look-ups that App.onCreate queued sort the starter books through the stub catalogue.
        val end = System.currentTimeMillis() + 180_000
        while (System.currentTimeMillis() < end &&
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("lookup").get().any { !it.state.isFinished }) settle(1000)
        println("start: lookup " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("lookup").get().map { it.state })
        kotlinx.coroutines.runBlocking { uk.jj.shelfmark.data.AppDb.get(app).books().all() }.forEach {
            println("start: ${it.title} | ${it.catPath} | source ${it.catSource} | lookup ${it.lookupState} | year ${it.year} | cover ${it.coverPath ?: it.coverUrl}")
        }
        activity.onBackPressedDispatcher.onBackPressed()
        settle(1000)
        click(activity, "Categories")
        shot(activity, "cats-sorted")
        click(activity, "Library")
        shot(activity, "library-sorted")
        // A starter book opens in the reader, which loads its page (Robolectric's WebView runs no script).
        click(activity, "Pride and Prejudice")
        val open = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == uk.jj.shelfmark.reader.ReaderActivity::class.java.name }
        val reader = Robolectric.buildActivity(uk.jj.shelfmark.reader.ReaderActivity::class.java, open).setup().get()
        settle()
        println("start: reader for book ${open.getLongExtra(uk.jj.shelfmark.reader.ReaderActivity.EXTRA_BOOK_ID, 0)} loaded " +
            shadowOf(reader.findViewById<View>(android.R.id.content).let { firstWebView(it)!! }).lastLoadedUrl)
        shot(reader, "reader")
        // With the bars up (as a tap on the page's middle does), each sheet opens from its control.
        reader.setBars(true)
        settle(1000)
        val sheets = listOf(listOf("Contents") to "reader-contents", listOf("Find in book") to "reader-search",
            listOf("More", "Reading tools", "Theme") to "reader-appearance", listOf("More", "Colours & export") to "reader-more")
        for ((taps, name) in sheets) {
            taps.forEach { click(reader, it) }
            shot(reader, name)
            reader.st.sheet = uk.jj.shelfmark.reader.Sheet.None
            reader.st.showTools = false
            settle(1000)
        }
    }

    /** The phone is on Wi-Fi with a full battery, so the queued work's constraints are met. */
    private fun onWifiCharged(app: Context) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 100)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100))
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_OKAY))
    }

    /** Lets background work (starter books, lookups) land and the UI recompose. */
    private fun settle(ms: Long = 3000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    private fun firstWebView(v: View): android.webkit.WebView? = when (v) {
        is android.webkit.WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstWebView(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** Every window's root view, bottom first: the activity's, then sheets, menus and dialogs over it. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        .let { g -> (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList() }

    private fun click(activity: Activity, text: String) {
        val owners = windows().mapNotNull { root(it) }.ifEmpty { listOfNotNull(root(activity.window.decorView)) }
        // The first text (or icon label) of that name with something clickable at or above it (a title of the same name is passed over).
        val target = owners.reversed().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.filter { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }.firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        } ?: error("nothing to click at $text")
        target.config[SemanticsActions.OnClick].action?.invoke()
        settle(1500)
    }

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView.rootView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(720), view.height.coerceAtLeast(1280), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        view.draw(canvas)
        // Sheets and menus are windows of their own, drawn over the activity at their place on screen.
        windows().filter { it !== view && it.isShown &&
            (it.layoutParams as? android.view.WindowManager.LayoutParams)?.type != android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION }.forEach { w ->
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        val out = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: wrote ${out.path}")
    }
}
