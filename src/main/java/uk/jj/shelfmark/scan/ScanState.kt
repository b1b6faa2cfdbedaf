package uk.jj.shelfmark.scan

/** Live scan progress. */
data class ScanState(val running: Boolean = false, val found: Int = 0, val added: Int = 0, val current: String = "")
