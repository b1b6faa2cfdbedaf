package uk.jj.shelfmark.data

/** Book counts shown on the filter chips. */
data class ChipCounts(
    val device: Int = 0,
    val cloud: Int = 0,
    val unread: Int = 0,
    val reading: Int = 0,
    val finished: Int = 0,
    val toRead: Int = 0,
    val fav: Int = 0,
    val recent: Int = 0,
)
