package uk.jj.shelfmark.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A named, user-created collection of books. */
@Entity(tableName = "collections")
data class BookCollection(
    @PrimaryKey
    val id: String,
    val name: String,
    val modifiedAt: Long,
    val deleted: Boolean = false,
)
