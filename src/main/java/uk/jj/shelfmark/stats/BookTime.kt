package uk.jj.shelfmark.stats

import uk.jj.shelfmark.data.StatBook

/** A book and the reading time it was given over the span. */
data class BookTime(
    val book: StatBook?,
    val title: String,
    val author: String,
    val seconds: Int,
    /** The book's page count. */
    val pages: Int,
)
