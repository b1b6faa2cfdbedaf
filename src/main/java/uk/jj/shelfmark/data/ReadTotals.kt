/*
 * Plain holder for summed reading seconds, words and pages.
 */
package uk.jj.shelfmark.data

data class ReadTotals(val seconds: Int, val words: Int, val pages: Int)
