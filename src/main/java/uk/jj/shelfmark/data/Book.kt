package uk.jj.shelfmark.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.File

/**
 * A book on the bookshelf: either on the phone (its [path] is set), or known only by [driveId]
 * with a null [path].
 */
@Entity(
    tableName = "books",
    indices = [Index("md5"), Index("catPath"), Index("author"), Index("path"), Index("driveId"), Index("lookupState")],
)
data class Book(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val md5: String,                 // hex md5
    val title: String,
    val author: String = "",
    val series: String = "",
    val seriesIndex: Double? = null,
    val format: String,
    val path: String? = null,        // absolute path on the phone, null when the book isn't on the device
    val driveId: String? = null,
    val fileName: String = "",       // original filename
    val size: Long = 0,
    val fileMtime: Long = 0,
    val metaFromFile: Boolean = false, // true once title/author/series were read from inside the file
    val addedAt: Long = 0,
    val lastOpenedAt: Long = 0,
    val progress: Float = 0f,        // 0..1
    val cfi: String? = null,         // EPUB reading position
    val posAt: Long = 0,             // time the position last moved
    val startedAt: Long = 0,         // opened for the first time
    val finishedAt: Long = 0,        // read to the end
    val finAt: Long = 0,             // state-change time for [finishedAt]
    val favorite: Boolean = false,
    val favAt: Long = 0,             // state-change time for [favorite]
    val toRead: Boolean = false,
    val toReadAt: Long = 0,          // state-change time for [toRead]
    val hidden: Boolean = false,     // hidden from the library view
    val coverPath: String? = null,   // cached cover image on the phone
    val coverUrl: String? = null,    // remote cover URL, used when there is no cached image
    val description: String = "",
    val year: Int? = null,
    val subjects: String = "",
    val catPath: String = "",        // browse category path
    val catSource: Int = CAT_NONE,   // how catPath was assigned (see CAT_* below)
    val catAt: Long = 0,             // state-change time for the category
    val lookupState: Int = LOOKUP_PENDING, // online-lookup stage, see LOOKUP_* below
    val lookupTries: Int = 0,
    val publisherStyle: Boolean = false,
    val pdfFast: Boolean = false,
    val seriesSource: Int = SERIES_FILE, // how the series was found, see SERIES_* below
    val seriesState: Int = SERIES_PENDING,
    val seriesTries: Int = 0
) {
    /** What to show as the cover: the cached image if we have it, else the remote URL, else nothing. */
    val cover: Any? get() = coverPath?.let { File(it) } ?: coverUrl

    // Only path decides this, so a book with both a path and a driveId counts as on the device.
    val onDevice: Boolean get() = path != null

    // Arguments are positional, so this order must match BookLite's parameters. Neighbouring
    // fields of the same type (title, author, series; path, driveId; coverPath, coverUrl) would
    // still compile if swapped. A field added to Book does not reach BookLite unless it is added
    // here too.
    fun lite() = BookLite(id, md5, title, author, series, seriesIndex, format, path, driveId, progress, coverPath, coverUrl, favorite, finishedAt, hidden)

    companion object {
        // Online-lookup stage: 0 = never tried, 1 = fast pass done, 2 = refined pass done,
        // 3 = gave up, 4 = second pass done.
        const val LOOKUP_PENDING = 0
        const val LOOKUP_FAST = 1
        const val LOOKUP_REFINED = 2
        const val LOOKUP_GAVE_UP = 3
        // SECOND is numbered after GAVE_UP, so the values are not in pass order; a range check
        // such as "state >= LOOKUP_REFINED" also matches books that gave up.
        const val LOOKUP_SECOND = 4

        // Series lookup state: 0 = never asked, 1 = asked.
        const val SERIES_PENDING = 0; const val SERIES_CHECKED = 1

        // How the browse category in [catPath] was assigned.
        const val CAT_NONE = 0; const val CAT_GUESS = 1; const val CAT_OPENLIB = 2; const val CAT_GOOGLE = 3
        // MANUAL is 9, not 6, so the values do not run on from BUILTIN.
        const val CAT_APPLE = 4; const val CAT_BUILTIN = 5; const val CAT_MANUAL = 9

        // How the book's series was found: from the file itself, online, or set by hand.
        const val SERIES_FILE = 0; const val SERIES_ONLINE = 1; const val SERIES_MANUAL = 9
    }
}
