/*
 * One search result: a cfi string, a label, and the found text split into pre, match and post
 * parts.
 */
package uk.jj.shelfmark.reader

internal data class SearchHit(val cfi: String, val label: String, val pre: String, val match: String, val post: String)
