/*
 * Holds a series name with three integer fields, compared by value as a data class.
 */
package uk.jj.shelfmark.data

data class SeriesName(val name: String, val n: Int, val online: Int, val manual: Int)
