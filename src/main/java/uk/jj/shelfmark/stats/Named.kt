package uk.jj.shelfmark.stats

/** A named thing with reading time and a count. */
data class Named(val name: String, val seconds: Int = 0, val count: Int = 0)
