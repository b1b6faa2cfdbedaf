package uk.jj.shelfmark.stats

/**
 * A passage marked while reading.
 *
 * @property hasNote whether the mark carried a note.
 */
data class Mark(val at: Long, val kind: String, val hasNote: Boolean)
