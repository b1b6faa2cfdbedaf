/*
 * Pairs a name with an integer count.
 */
package uk.jj.shelfmark.data

/**
 * Data-class equality compares both name and n.
 */
data class NameCount(val name: String, val n: Int)
