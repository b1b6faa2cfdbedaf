package uk.jj.shelfmark.data

/** One book's membership in one collection. */
data class CollectionBook(
    val collectionId: String,
    val md5: String,
    val modifiedAt: Long,
    val deleted: Boolean = false,
)
