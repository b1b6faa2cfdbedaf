package uk.jj.shelfmark

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.lookup.Http
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.scan.Preload
import uk.jj.shelfmark.sync.SyncManager

class App : Application(), ImageLoaderFactory, Configuration.Provider {
    /**
     * WorkManager starts from this on first use wherever the manifest's startup provider has not
     * started it first, as under Robolectric.
     */
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .diskCache {
            // The cap is 400L * 1024 * 1024 = 419,430,400 bytes, computed as a Long.
            DiskCache.Builder()
                .directory(cacheDir.resolve("cover_cache"))
                .maxSizePercent(0.0) // fixed size, not a % of free disk
                .maxSizeBytes(400L * 1024 * 1024)
                .build()
        }
        .respectCacheHeaders(false)
        .crossfade(100)
        .okHttpClient(Http.client)
        .build()

    override fun onCreate() {
        super.onCreate()
        val prefs = Prefs.get(this)
        CoroutineScope(Dispatchers.IO).launch { Preload.installIfNeeded(this@App) }
        // one-time rules-version migration: retry weak matches, then restart the lookups
        if (prefs.int("rulesVersion", 1) < RULES_VERSION) {
            CoroutineScope(Dispatchers.IO).launch {
                // A failed retry is swallowed, so the version is still recorded and lookups still
                // start. The migration is not attempted again for this version.
                runCatching { AppDb.get(this@App).books().retryWeak() }
                prefs.set("rulesVersion", RULES_VERSION)
                LookupWorker.start(this@App)
            }
        }
        LookupWorker.schedulePeriodic(this)
        SyncManager.schedule(this) // background sync
    }

    /**
     * Raising this reruns the migration once on next start. Installs with no stored value default
     * to 1, so they run it too.
     */
    private companion object { const val RULES_VERSION = 2 }
}
