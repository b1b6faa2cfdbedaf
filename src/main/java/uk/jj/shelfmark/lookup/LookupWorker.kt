package uk.jj.shelfmark.lookup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.BuildConfig
import uk.jj.shelfmark.R
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Sorts the library in the background: categories from Open Library first, then Apple Books
 * for the books whose category is still weak, then Google Books when a key is set. Series
 * names are checked against Hardcover alongside. Runs as a foreground worker for at most
 * five hours at a time.
 */
class LookupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val dao = AppDb.get(context).books()
    private val prefs = Prefs.get(context)
    private val gbKey: String get() = prefs.str("gbKey").ifBlank { BuildConfig.GOOGLE_BOOKS_KEY }
    private val hcToken: String get() = prefs.str("hcToken")
    /**
     * GB is used when the locale has no country.
     */
    private val country: String = Locale.getDefault().country.ifBlank { "GB" }

    /**
     * Package name and SHA-1 fingerprint of the signing certificate, sent with Google Books
     * lookups. Empty when they cannot be read.
     */
    private val appHeaders: Map<String, String> by lazy {
        try {
            val pm = applicationContext.packageManager
            val info = pm.getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // Any failure gives an empty map, including a missing signingInfo or an older platform
            // without this flag. The digest is written as uppercase hex pairs with no separators.
            val sig = info.signingInfo!!.apkContentsSigners[0].toByteArray()
            val sha1 = MessageDigest.getInstance("SHA-1")
                .digest(sig).joinToString("") { "%02X".format(it) }
            mapOf("X-Android-Package" to applicationContext.packageName, "X-Android-Cert" to sha1)
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    /** When this run began; a run stops looking things up after MAX_RUN_MS. */
    private val started = System.currentTimeMillis()
    private fun timeLeft() = !isStopped &&
        System.currentTimeMillis() - started < MAX_RUN_MS

    /**
     * True while the categories are still being sorted. While it is set, the series pass
     * waits for more books instead of finishing when its queue runs dry.
     */
    @Volatile private var sorting = true

    /** Category sources 9 and 5 are never overwritten by a lookup. */
    private suspend fun locked(id: Long) =
        dao.byId(id)?.let { it.catSource == Book.CAT_MANUAL || it.catSource == Book.CAT_BUILTIN } == true

    override suspend fun doWork(): Result = coroutineScope {
        try {
            // setForeground can throw, for instance when the app may not start a foreground
            // service from the background. The sort still runs without the notification.
            setForeground(foreground("Sorting your library…"))
        } catch (e: Throwable) {
            // The work goes on without the foreground notification.
        }
        // Failures are ignored here. The tidy runs again after both passes.
        runCatching { tidySeriesNames() }

        // Series names are looked up alongside the categories rather than after them.
        val series = launch { seriesPass() }
        val sorted = sortCategories()
        // With this cleared, seriesPass ends the next time its queue is empty instead of waiting
        // 15 seconds for more. It is @Volatile because the series coroutine may read it on another
        // thread.
        sorting = false

        // A retry from the categories cancels the series pass without waiting for it. Otherwise
        // the series pass is left to finish its queue or run out of time.
        if (sorted == Result.retry()) series.cancel()
        else {
            if (series.isActive) {
                try { setForeground(foreground("Checking series names…")) }
                catch (e: Throwable) { /* the series pass goes on without it */ }
            }
            series.join()
        }
        // This merges any series names written by the series pass during this run.
        runCatching { tidySeriesNames() }

        // Ran out of time with series names still due: ask to be run again.
        if (sorted == Result.retry() || isStopped ||
            System.currentTimeMillis() - started < MAX_RUN_MS) return@coroutineScope sorted
        if (seriesDue()) return@coroutineScope Result.retry()
        sorted
    }

    /**
     * WorkManager may ask for this to show the notification itself. It uses the same text a run
     * starts with.
     */
    override suspend fun getForegroundInfo() = foreground("Sorting your library…")

    /** Works through the three catalogue passes until nothing is left or time runs out. */
    private suspend fun sortCategories(): Result {
        // This runs once per install, guarded by the preference flag.
        if (!prefs.bool("triesForgiven13", false)) {
            dao.forgiveTries()
            prefs.set("triesForgiven13", true)
        }

        status.value = "Sorting now."
        // Wait after a rate limit: starts at three minutes and doubles, up to half an hour.
        var backoff = 180_000L
        var failures = 0
        var refined = 0

        work@ while (timeLeft()) {
            // Pass 1: Open Library, for every book not looked up yet.
            first@ while (timeLeft()) {
                val batch = dao.pendingLookups(25, prefs.showPdfs)
                if (batch.isEmpty()) break
                for (book in batch) {
                    if (isStopped) break@first
                    // Only OFFLINE adds to failures, and OK resets them, so six offline answers in
                    // a row end the run.
                    when (fast(book)) {
                        Outcome.LIMITED -> {
                            val retryAt = SimpleDateFormat("HH:mm", Locale.getDefault())
                                .format(Date(System.currentTimeMillis() + backoff))
                            status.value = "The book catalogue asked Shelfmark to slow down. Carrying on at $retryAt."
                            runCatching {
                                setForeground(foreground("Paused by the book catalogue until $retryAt"))
                            }
                            delay(backoff)
                            // The wait doubles after each pause: 180000, 360000, 720000, 1440000,
                            // then capped at 1800000. A successful lookup resets it to 180000.
                            backoff = (backoff * 2).coerceAtMost(1_800_000L)
                            status.value = "Sorting now."
                            // Start again from a fresh batch after the pause.
                            continue@first
                        }
                        Outcome.OFFLINE -> {
                            // Give up after six in a row and let the constraints bring the work back.
                            if (++failures >= 6) {
                                status.value = "No internet connection. Sorting carries on when it is back."
                                return Result.retry()
                            }
                            delay(2_000)
                        }
                        Outcome.OK -> {
                            failures = 0
                            backoff = 180_000L
                            showProgress()
                        }
                    }
                }
            }

            // Pass 2: Apple Books, for books whose category is still weak.
            while (timeLeft()) {
                // New first-pass books send the loop back to Open Library, which always goes
                // before the other two catalogues.
                if (dao.pendingLookups(1, prefs.showPdfs).isNotEmpty()) continue@work
                val next = dao.pendingSecond(20, prefs.showPdfs)
                if (next.isEmpty()) break
                val pausedUntil = prefs.long("applePausedUntil")
                if (System.currentTimeMillis() < pausedUntil) {
                    val retryAt = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(pausedUntil))
                    val line = "The second book catalogue asked Shelfmark to slow down. Carrying on at $retryAt."
                    if (status.value != line) {
                        status.value = line
                        runCatching {
                            setForeground(foreground("Paused by the book catalogue until $retryAt"))
                        }
                    }
                    // The wait is clamped to 1 to 30 seconds, so the loop re-checks timeLeft and
                    // the first-pass queue while Apple Books is paused.
                    delay((pausedUntil - System.currentTimeMillis()).coerceIn(1_000L, 30_000L))
                    continue
                }
                status.value = "Sorting now."
                var limited = false
                for (book in next) {
                    if (isStopped) break
                    try {
                        second(book)
                    } catch (e: RateLimited) {
                        limited = true
                        break
                    } catch (e: Exception) {
                        // Any other failure marks the book done with the category it already has.
                        settle(book)
                    }
                    showProgress()
                    delay(3_500)
                }
                // Rate limited: leave Apple Books alone for twenty minutes.
                if (limited) prefs.set("applePausedUntil", System.currentTimeMillis() + 1_200_000L)
            }

            // Pass 3: Google Books, only with a key and at most 450 lookups a run.
            while (gbKey.isNotBlank() && timeLeft() &&
                System.currentTimeMillis() > prefs.googleBooksPausedUntil && refined < 450) {
                // This is the same as pass 2: pending Open Library lookups go first.
                if (dao.pendingLookups(1, prefs.showPdfs).isNotEmpty()) continue@work
                val next = dao.pendingRefine(20)
                if (next.isEmpty()) break
                var limited = false
                for (book in next) {
                    if (isStopped) break
                    try {
                        refine(book)
                    } catch (e: RateLimited) {
                        limited = true
                        break
                    } catch (e: IOException) {
                        // Google Books could not be asked or refused the request (a wrong key):
                        // the book stays waiting and pass 3 ends for this run, with no pause.
                        break@work
                    } catch (e: Exception) {
                        // Any other failure marks the book done, so it is not fetched again.
                        dao.byId(book.id)?.let { dao.update(it.copy(lookupState = 2)) }
                    }
                    // Failed lookups count toward the 450 too. A book that hits a rate limit does
                    // not.
                    refined++
                    delay(1_200)
                }
                // Rate limited: leave Google Books alone for twelve hours.
                if (limited) {
                    prefs.set("gbPausedUntil", System.currentTimeMillis() + 43_200_000L)
                    break
                }
            }
            // A round runs all three passes once. Later rounds start only through continue@work.
            break
        }

        status.value = ""
        // A retry is asked for only when the run ran out of time with lookups still pending. A
        // stopped worker reports success.
        if (!isStopped && dao.pendingNow() > 0 &&
            System.currentTimeMillis() - started >= MAX_RUN_MS) return Result.retry()
        return Result.success()
    }

    /** Puts how far the sort has got into the notification. */
    private suspend fun showProgress() {
        val remaining = dao.firstPassNow(prefs.showPdfs)
        val second = dao.secondNow(prefs.showPdfs)
        val line = SortProgress.line(remaining, second)
        runCatching {
            setForeground(foreground(if (line.isEmpty()) "Sorting your library…" else "Sorting: $line"))
        }
    }

    private fun foreground(text: String): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists keeps the importance the user gave it.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Library sorting", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_book)
            .setContentTitle("Shelfmark")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // The service type must be one declared for WorkManager's foreground service in the
        // manifest.
        return ForegroundInfo(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    private fun embeddedTags(book: Book): List<String> =
        book.subjects.split("\n").filter { it.isNotBlank() }

    // ---- Pass 1: Open Library ----

    private suspend fun fast(book: Book): Outcome {
        val current = dao.byId(book.id) ?: return Outcome.OK
        if (current.catSource == Book.CAT_MANUAL || current.catSource == Book.CAT_BUILTIN) {
            // A locked book is marked state 2 without a lookup.
            dao.update(current.copy(lookupState = 2))
            return Outcome.OK
        }
        val embedded = embeddedTags(current)
        val found = try {
            // The last argument is true when the title and author were not read from the file.
            OpenLibrary.find(current.title, current.author, !current.metaFromFile)
        } catch (e: RateLimited) {
            return Outcome.LIMITED
        } catch (e: IOException) {
            return Outcome.OFFLINE
        } catch (e: Exception) {
            // Counts as one failed try; the book stays in the queue.
            dao.update(current.copy(lookupTries = current.lookupTries + 1))
            return Outcome.OK
        }
        var updated = current
        val path = if (found != null) {
            val t = Bisac.classify(found.subjects + embedded, current.title, current.format)
            // Take the catalogue's title and author when they were not read from the file.
            if (!current.metaFromFile && (found.swapped || current.author.isBlank()))
                updated = updated.copy(
                    title = if (found.swapped) found.title else updated.title,
                    author = found.author.ifBlank { updated.author },
                )
            // A series taken from the title is used only when the book has none and no series
            // source. An existing series index is kept.
            Names.seriesFromTitle(found.title)?.let { (name, num) ->
                if (updated.series.isBlank() && updated.seriesSource == Book.SERIES_FILE)
                    updated = updated.copy(series = name, seriesIndex = updated.seriesIndex ?: num)
            }
            // The cover and year are only filled in when missing, never replaced.
            updated = updated.copy(coverUrl = updated.coverUrl ?: found.coverUrl, year = updated.year ?: found.year)
            t
        } else Bisac.classify(embedded, current.title, current.format)
        // This re-reads the book after the network call. If it got source 9 or 5 meanwhile, the
        // lookup result is dropped and the book is not written.
        if (locked(current.id)) return Outcome.OK
        dao.update(updated.copy(
            catPath = path,
            catSource = if (found != null) Book.CAT_OPENLIB else Book.CAT_GUESS,
            catAt = System.currentTimeMillis(),
            lookupState = if (Bisac.isWeak(path)) 4 else 1))
        return Outcome.OK
    }

    enum class Outcome { OK, OFFLINE, LIMITED }

    // ---- Pass 3: Google Books ----

    private suspend fun refine(book: Book) {
        val current = dao.byId(book.id) ?: return
        if (current.catSource == Book.CAT_MANUAL || current.catSource == Book.CAT_BUILTIN) {
            dao.update(current.copy(lookupState = 2)); return
        }
        val g = GoogleBooks.find(current.title, current.author, gbKey, appHeaders)
        // The same re-check after the network call as in passes 1 and 2: a book that became locked
        // meanwhile keeps what it has, and the next batch marks it done.
        if (locked(current.id)) return
        // The book is marked 2 whether or not Google Books answers.
        var out = current.copy(lookupState = 2)
        if (g != null) {
            val path = GoogleBooks.bestPath(g.categories)
            // A book in Documents takes any category Google Books gives.
            if (path != null && (Bisac.isBetter(path, out.catPath) || out.catPath == "Documents"))
                out = out.copy(catPath = path, catSource = Book.CAT_GOOGLE, catAt = System.currentTimeMillis())
            // Descriptions are only filled in when blank, and cut to 4000 characters.
            if (out.description.isBlank()) out = out.copy(description = g.description.take(4000))
            if (out.coverUrl == null && out.coverPath == null) out = out.copy(coverUrl = g.coverUrl)
            if (out.series.isNotBlank() && out.seriesIndex == null) out = out.copy(seriesIndex = g.seriesNumber)
            if (out.year == null) out = out.copy(year = g.year)
        }
        dao.update(out)
    }

    // ---- Pass 2: Apple Books ----

    private suspend fun second(book: Book) {
        val current = dao.byId(book.id) ?: return
        if (current.catSource == Book.CAT_MANUAL || current.catSource == Book.CAT_BUILTIN ||
            !Bisac.isWeak(current.catPath)) { dao.update(current.copy(lookupState = 1)); return }
        val found = AppleBooks.find(current.title, current.author, country)
        // This is the same re-check after the network call: a book that became locked meanwhile
        // keeps what it has.
        if (locked(current.id)) return
        var out = current
        if (found != null) {
            val path = Bisac.pickHint(found.categories)
            if (path != null && (Bisac.isBetter(path, out.catPath) || Bisac.isWeak(out.catPath))) {
                out = out.copy(catPath = path, catSource = Book.CAT_APPLE, catAt = System.currentTimeMillis())
            }
            out = if (out.description.isBlank()) out.copy(description = found.description.take(4000)) else out
            if (out.coverUrl == null && out.coverPath == null) out = out.copy(coverUrl = found.coverUrl)
            if (!out.metaFromFile && out.author.isBlank()) out = out.copy(author = found.author)
        }
        settle(out, found != null)
    }

    /**
     * Marks a book as done. A PDF or text file with no category and no catalogue answer
     * goes to Documents instead of staying in Unsorted.
     */
    private suspend fun settle(book: Book, moved: Boolean = false) {
        // Documents is used only for first-pass categories (source 1) that are blank or Unsorted,
        // with no catalogue answer and metadata not taken from the file.
        val placed = if (book.catSource == Book.CAT_GUESS && !moved &&
            (book.catPath.isBlank() || book.catPath == "Unsorted") &&
            !book.metaFromFile && book.format in setOf("pdf", "txt", "rtf"))
            book.copy(catPath = "Documents") else book
        dao.update(placed.copy(lookupState = 1))
    }

    // ---- Series pass (Hardcover) ----

    private suspend fun seriesPass() {
        // Series names the person set by hand, keyed so a name from Hardcover takes their spelling.
        val manualNames = dao.seriesNames().filter { it.manual > 0 }.associate {
            Names.seriesKey(it.name) to it.name
        }
        var done = 0
        var limits = 0
        var ioFails = 0
        var otherFails = 0
        pass@ while (timeLeft() && hcToken.isNotBlank() && !prefs.bool("hcTokenBad", false) &&
            System.currentTimeMillis() >= prefs.long("hcPausedUntil")) {
            val batch = dao.pendingSeries(25, prefs.showPdfs)
            if (batch.isEmpty()) {
                // More books reach this queue while the categories are still being sorted.
                if (!sorting) break
                delay(15_000); continue
            }
            for (c in batch) {
                if (!timeLeft()) break
                val book = dao.byId(c.id) ?: continue
                // This skips books already checked since the batch was read.
                if (book.seriesState != 0) continue
                if (book.seriesSource == Book.SERIES_MANUAL) { dao.seriesCheckedId(book.id); continue }
                // When the daily allowance is used up, the pass stops until five minutes after UTC
                // midnight.
                if (!spendOne()) { pauseSeriesUntilTomorrow(); break }
                try {
                    val hit = withContext(Dispatchers.IO) {
                        Hardcover.find(book.title, book.author, hcToken)
                    }
                    // A success resets the failure counters. The limits below count only failures
                    // in a row.
                    limits = 0
                    ioFails = 0
                    otherFails = 0
                    if (hit != null && hit.name.isNotBlank()) {
                        val name = manualNames[Names.seriesKey(hit.name)] ?: hit.name
                        val position = hit.position
                        if (position != null) dao.setSeriesOnline(book.title, book.author, name, position)
                        else dao.setSeriesNameOnline(book.title, book.author, name)
                    }
                    // Every copy with the same title and author is marked checked, as well as this
                    // id.
                    dao.seriesChecked(book.title, book.author)
                    dao.seriesCheckedId(book.id)
                    // The merge runs once every 100 checks.
                    if (++done % 100 == 0) runCatching { tidySeriesNames() }
                    if (!sorting && done % 20 == 0)
                        runCatching { setForeground(foreground("Checked the series of $done books")) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so series.cancel() stops the loop. Without this,
                    // the catch for Exception below would swallow it.
                    throw e
                } catch (e: BadToken) {
                    // Stop using a token that has been refused.
                    prefs.set("hcTokenBad", true); return
                } catch (e: RateLimited) {
                    // Wait a minute and a half the first time, then stop until tomorrow.
                    if (++limits < 2) delay(90_000) else pauseSeriesUntilTomorrow()
                    // Going back to the loop test re-reads hcPausedUntil, so pausing until
                    // tomorrow ends the pass.
                    continue@pass
                } catch (e: IOException) {
                    // Six I/O failures since the last success end the series pass for this run.
                    if (++ioFails >= 6) return
                    delay(2_000)
                } catch (e: Exception) {
                    dao.seriesFailed(book.id)
                    // Eight other failures since the last success end it too.
                    if (++otherFails >= 8) return
                }
            }
        }
    }

    /** Renames series that Names.mergeSeries folds together. */
    private suspend fun tidySeriesNames() {
        for ((was, now) in Names.mergeSeries(dao.seriesNames())) dao.renameSeries(was, now)
    }

    private suspend fun seriesDue(): Boolean {
        if (hcToken.isBlank() || prefs.bool("hcTokenBad", false)) return false
        if (System.currentTimeMillis() <= prefs.long("hcPausedUntil")) return false
        return dao.seriesPendingNow(prefs.showPdfs) > 0
    }

    /** Counts one Hardcover call against the allowance of 4800 per UTC day. */
    private fun spendOne(): Boolean {
        // This is the count of whole UTC days since the epoch. For example, 1_728_000_000_000 ms
        // gives day 20000.
        val today = System.currentTimeMillis() / DAY_MS
        // The counter starts again at zero when the stored day is not today.
        val used = if (prefs.long("hcDay") == today) prefs.int("hcUsed", 0) else 0
        if (used >= Hardcover.DAILY) return false
        // The day and the count are written in one edit so they stay paired.
        prefs.sp.edit().putLong("hcDay", today).putInt("hcUsed", used + 1).apply()
        return true
    }

    private fun pauseSeriesUntilTomorrow() {
        // Five minutes past the next UTC midnight.
        val tomorrow = (System.currentTimeMillis() / DAY_MS + 1) * DAY_MS + 300_000L
        prefs.set("hcPausedUntil", tomorrow)
    }

    companion object {
        /** Five hours. */
        private const val MAX_RUN_MS = 18_000_000L
        private const val DAY_MS = 86_400_000L
        private const val CHANNEL = "lookup"
        private const val NOTIF_ID = 41

        /** What the sort is doing, as a line of text; empty when it is not running. */
        val status = MutableStateFlow("")

        /** Sorts everything, keeping a run already queued unless [replace] is set. */
        fun start(context: Context, replace: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<LookupWorker>()
                .setConstraints(constraints(context))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "lookup",
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request,
            )
        }

        fun constraints(context: Context): Constraints {
            val prefs = Prefs.get(context)
            // Wi-Fi only when asked, otherwise any connection; never on a low battery.
            val net = if (prefs.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            return Constraints.Builder()
                .setRequiredNetworkType(net)
                .setRequiresBatteryNotLow(true)
                .build()
        }

        /** Why sorting is not under way right now, in words. */
        fun waitingFor(context: Context): String =
            heldBackBy(context) ?: "Starting shortly."

        /** The reason the work is being held back, or null if nothing is. */
        fun heldBackBy(context: Context): String? {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            val online = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            val unmetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
            val bm = context.getSystemService(BatteryManager::class.java)
            // The battery counts as low at 15% or below when not charging. Without a
            // BatteryManager it is taken as 100%.
            val batteryLow = (bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 100) <= 15 &&
                    bm?.isCharging != true
            val prefs = Prefs.get(context)
            return when {
                !online -> "Waiting for an internet connection."
                prefs.wifiOnly && !unmetered ->
                    "Waiting for Wi-Fi. To sort on mobile data, turn off \"Look up categories on Wi-Fi only\" in Settings."
                batteryLow -> "Waiting for the battery to be charged."
                else -> null
            }
        }

        /** Runs the sort every 8 hours. */
        fun schedulePeriodic(context: Context) {
            val request = PeriodicWorkRequestBuilder<LookupWorker>(8, TimeUnit.HOURS)
                .setConstraints(constraints(context))
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "lookup-periodic", ExistingPeriodicWorkPolicy.UPDATE, request,
            )
        }

        /** Where series names are, as a sentence, or null when there is nothing to say. */
        fun seriesLine(context: Context, waiting: Int): String? {
            val prefs = Prefs.get(context)
            val paused = prefs.long("hcPausedUntil")
            return when {
                prefs.str("hcToken").isBlank() ->
                    "Series names come from the books' own files. " +
                    "To check them against an online catalogue, add a Hardcover token in Settings."
                prefs.bool("hcTokenBad", false) ->
                    "Hardcover did not accept the token, so series names are not being checked. " +
                    "Put a new one in under Settings."
                // Token problems are reported even when nothing is waiting.
                waiting <= 0 -> null
                System.currentTimeMillis() < paused ->
                    "$waiting books still to check. Today's allowance from Hardcover is used up; " +
                    "it carries on after ${
                        SimpleDateFormat("HH:mm", Locale.getDefault())
                            .format(Date(paused))}."
                else -> {
                    // Add what is holding the work back, if anything.
                    val holding = heldBackBy(context)?.let { " $it" } ?: ""
                    "Checking series names online: $waiting books to go, about 4800 a day.$holding"
                }
            }
        }
    }
}
