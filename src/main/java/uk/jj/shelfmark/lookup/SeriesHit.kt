/*
 * Value record for one series match: name, optional numeric position, title and confidence score.
 */
package uk.jj.shelfmark.lookup

data class SeriesHit(val name: String, val position: Double?, val title: String, val confidence: Double)
