package uk.jj.shelfmark.lookup

/** Wording for finding and sorting: the counts still to do and a rough
 *  estimate of how long they take. */
object SortProgress {

    const val DOUBLE_CHECK_MEANS = "A double-check asks a second catalogue about a book the first one could not place well."

    /** Estimated seconds per book. */
    private const val LOOK_UP_SECONDS = 2.5
    private const val DOUBLE_CHECK_SECONDS = 4.0

    fun howLong(seconds: Double): String {
        val hours = seconds / 3600
        return when {
            // For example, 5400 seconds is 1.5 hours, shown as "about 2 hours".
            hours >= 1.5 -> "about ${Math.round(hours)} hours"
            // From 45 minutes up to 90 minutes.
            hours >= 0.75 -> "about an hour"
            // Anything under 90 seconds, zero included; from there up to 45 minutes the minutes
            // are rounded.
            hours * 60 < 1.5 -> "about a minute"
            else -> "about ${Math.round(hours * 60)} minutes"
        }
    }

    /** One line with both counts, each only when above zero, joined by a middot. */
    fun line(find: Int, doubleCheck: Int): String =
        listOfNotNull(
            "${Filters.count(find)} to look up".takeIf { find > 0 },
            "${Filters.count(doubleCheck)} to double-check".takeIf { doubleCheck > 0 }
        ).joinToString(" · ")

    /** One line per count above zero; the double-check line carries its own
     *  estimate only when there is nothing to look up. */
    fun lines(find: Int, doubleCheck: Int): List<String> =
        listOfNotNull(
            "To look up: ${Filters.count(find)} (${howLong(find * LOOK_UP_SECONDS)})".takeIf { find > 0 },
            "To double-check: ${Filters.count(doubleCheck)}".takeIf { doubleCheck > 0 }?.let {
                // For example, 100 double-checks at 4 seconds is 400 seconds, shown as "about 7
                // minutes".
                if (find > 0) it else "$it (${howLong(doubleCheck * DOUBLE_CHECK_SECONDS)})"
            }
        )
}
