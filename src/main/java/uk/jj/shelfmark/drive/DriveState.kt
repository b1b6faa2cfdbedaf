package uk.jj.shelfmark.drive

/** State of the Drive sync for the UI. */
data class DriveState(
    val running: Boolean = false,
    val message: String = "",
    /** id → download progress */
    val downloading: Map<Long, Float> = emptyMap(),
)
