package uk.jj.shelfmark

import android.app.Activity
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
            activity.onBackPressedDispatcher.onBackPressed()
            settle(1000)
        }
        click(activity, "Help")
        shot(activity, "help")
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

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun click(activity: Activity, text: String) {
        val owner = root(activity.window.decorView) ?: error("no compose root")
        // The first text of that name with something clickable at or above it (a title of the same name is passed over).
        val target = nodes(owner.semanticsOwner.unmergedRootSemanticsNode).filter { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        } ?: error("nothing to click at $text")
        target.config[SemanticsActions.OnClick].action?.invoke()
        settle(1500)
    }

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView.rootView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(720), view.height.coerceAtLeast(1280), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: wrote ${out.path}")
    }
}
