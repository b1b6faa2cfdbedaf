/*
 * Plain value type holding a label, a nullable href and an integer depth, with data-class
 * equality.
 */
package uk.jj.shelfmark.reader

data class TocItem(
    val label: String,
    val href: String?,
    val depth: Int,
)
