/*
 * Immutable book record whose cover getter picks between two sources.
 */
package uk.jj.shelfmark.data

import java.io.File

data class StatBook(
    val md5: String,
    val title: String,
    val author: String,
    val catPath: String,
    val finishedAt: Long,
    val coverPath: String?,
    val coverUrl: String?,
) {
    /**
     * Returns File(coverPath) when coverPath is set, otherwise coverUrl, which may also be null.
     */
    val cover: Any? get() = if (coverPath != null) File(coverPath) else coverUrl
}
