/*
 * Holds a parsed title plus optional author, series name and numeric series position, which
 * default to empty or null.
 */
package uk.jj.shelfmark.lookup

data class ParsedName(
    val title: String,
    val author: String = "",
    val series: String = "",
    val seriesIndex: Double? = null,
)
