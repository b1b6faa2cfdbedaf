package uk.jj.shelfmark.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.scan.Scanner
import uk.jj.shelfmark.sync.SyncManager

class MainActivity : ComponentActivity() {
    /**
     * The result is ignored: the app carries on whether or not notifications are granted.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val prefs by lazy { Prefs.get(this) }

    /**
     * Open a file Shelfmark is handling a view intent for, straight into the reader. Copies it into the library as a
     * local book then opens it.
     */
    private fun handleIntent(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        // Clearing the data makes any later handleIntent on this same Intent object return early,
        // so the file isn't imported twice.
        intent.data = null // consume it
        lifecycleScope.launch {
            // The imported book, or the one already holding the same file; none when the file type
            // wasn't accepted, so there is nothing to open.
            val book = Scanner.addFiles(this@MainActivity, listOf(uri)).firstOrNull()
            if (book == null) { Actions.toast(this@MainActivity, "Shelfmark cannot open this kind of file"); return@launch }
            Actions.open(this@MainActivity, lifecycleScope, book.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) LibraryChips.filter = BookFilter.NONE // shelf pick is per-session; survive rotation
        handleIntent(intent)
        // Android 13+: ask for notifications. Once only.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.bool("askedNotif", false)) {
            // The flag is stored before asking, so a dismissed or denied prompt is never shown
            // again.
            prefs.set("askedNotif", true)
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            AppTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    val nav = rememberNavController()
                    Scaffold(
                        bottomBar = {
                            NavigationBar {
                                TopLevels.forEachIndexed { i, top ->
                                    val selected = nav.currentBackStackEntryAsState().value?.destination?.hierarchy?.any { it.route?.substringBefore('?') == top.route } == true
                                    NavigationBarItem(
                                        selected = selected,
                                        onClick = {
                                            nav.navigate(top.route) {
                                                // Popping to the start destination with saved state
                                                // keeps the back stack one tab deep. restoreState
                                                // brings back that tab's earlier screens, and
                                                // launchSingleTop stops repeated taps from stacking
                                                // copies.
                                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                                launchSingleTop = true; restoreState = true
                                            }
                                        },
                                        icon = { Icon(top.icon, null) },
                                        label = { Text(top.label) },
                                    )
                                }
                            }
                        },
                    ) { padding ->
                        AppRootNavHost(nav, padding) { nav.navigate(it) }
                    }
                }
            }
        }
    }

    /** App is already open (re-opened via a view intent): take it, don't spawn more. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-scan the sources when the app is opened, but at most every 3 min and never while a scan is running. Then
        // kick the background lookups and, if it's due and not already running, the Drive index.
        lifecycleScope.launch {
            val now = System.currentTimeMillis()
            // 180_000 ms is 3 min. runCatching keeps a failing scan from skipping the lookups and
            // Drive index below.
            if (now - prefs.lastScan > 180_000 && !Scanner.state.value.running) runCatching { Scanner.scan(this@MainActivity) }
            LookupWorker.start(this@MainActivity)
            // 12 * 3_600_000L is 43,200,000 ms, which is 12 hours. The L keeps the product a Long.
            if (prefs.driveOn && now - prefs.driveIndexedAt > 12 * 3_600_000L &&
                !DriveLibrary.state.value.running) DriveLibrary.start(this@MainActivity)
        }
        // Request a sync whenever the app is opened.
        SyncManager.requestSync(this)
    }

    /** Whether the all-files access grant is held. */
    fun hasAllFiles(): Boolean = Environment.isExternalStorageManager()
}
