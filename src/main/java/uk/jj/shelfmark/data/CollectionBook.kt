package uk.jj.shelfmark.data

import androidx.room.Entity

/** One book's membership in one collection. */
@Entity(tableName = "collection_books", primaryKeys = ["collectionId", "md5"])
data class CollectionBook(
    val collectionId: String,
    val md5: String,
    val modifiedAt: Long,
    val deleted: Boolean = false,
)
