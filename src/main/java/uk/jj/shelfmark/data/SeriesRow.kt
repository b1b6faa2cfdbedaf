/*
 * Immutable series record; only name and n are required, and the rest default to zero or null.
 */
package uk.jj.shelfmark.data

data class SeriesRow(
    val name: String,
    val n: Int,
    val finished: Int = 0,
    val author: String? = null,
    val authors: Int = 0,
)
