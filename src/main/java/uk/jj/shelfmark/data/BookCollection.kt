package uk.jj.shelfmark.data

/** A named, user-created collection of books. */
data class BookCollection(
    val id: String,
    val name: String,
    val modifiedAt: Long,
    val deleted: Boolean = false,
)
