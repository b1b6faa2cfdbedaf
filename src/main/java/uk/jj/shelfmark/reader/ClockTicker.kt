package uk.jj.shelfmark.reader

import kotlinx.coroutines.delay

/** Ticks the reader's clock right away and then every 30 seconds until cancelled. */
suspend fun runClockTicks(activity: ReaderActivity) {
    while (true) {
        // Ticking before the first delay shows the time at once, not after 30 seconds.
        activity.tickClock()
        delay(30_000L)
    }
}
