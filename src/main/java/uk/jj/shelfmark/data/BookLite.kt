package uk.jj.shelfmark.data

import java.io.File

/** A lightweight book row holding only the columns needed to render lists,
 *  grids and chips. */
data class BookLite(
    val id: Long,
    val md5: String,
    val title: String,
    val author: String,
    val series: String,
    val seriesIndex: Double?,
    val format: String,
    val path: String?,
    val driveId: String?,
    val progress: Float,
    val coverPath: String?,
    val coverUrl: String?,
    val favorite: Boolean,
    val finishedAt: Long,
    val hidden: Boolean,
) {
    /** The local cover file when one exists, else the coverUrl string. */
    val cover: Any? get() = coverPath?.let { File(it) } ?: coverUrl

    /**
     * COLS lists the columns in the same order as the constructor parameters, so a SELECT built
     * from it lines up with the BookLite fields; adding a field means adding its column here too.
     */
    companion object {
        /** Column list to SELECT when building a BookLite. */
        const val COLS = "id, md5, title, author, series, seriesIndex, format, path, driveId, " +
            "progress, coverPath, coverUrl, favorite, finishedAt, hidden"
    }
}
