package uk.jj.shelfmark.stats

/** One bar of a chart: its label, the seconds it stands for, and whether it is the current one. */
data class Bar(val label: String, val seconds: Int, val current: Boolean = false)
