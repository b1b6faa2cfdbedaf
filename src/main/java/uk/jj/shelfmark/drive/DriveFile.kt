/*
 * Holds one Drive listing entry; size is 0 and md5 null when absent.
 */
package uk.jj.shelfmark.drive

data class DriveFile(
    val id: String,
    val name: String,
    val mime: String,
    val parents: List<String>,
    val size: Long,
    val md5: String?,
)
