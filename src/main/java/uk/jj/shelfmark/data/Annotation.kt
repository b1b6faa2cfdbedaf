package uk.jj.shelfmark.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One annotation inside a book, located by its EPUB CFI. [deleted] marks it
 * as removed instead of erasing the row.
 */
@Entity(
    tableName = "annotations",
    indices = [Index("md5")],
)
data class Annotation(
    @PrimaryKey val id: String,
    val md5: String,
    val kind: String,
    val cfi: String,
    val color: String = "yellow",
    val text: String = "",
    val note: String = "",
    val chapter: String = "",
    val progress: Float = 0f,
    val createdAt: Long,
    val modifiedAt: Long,
    val deleted: Boolean = false,
)
