package uk.jj.shelfmark.data

import androidx.room.Embedded

/** An annotation joined to its book's title and author. */
data class AnnotationWithBook(
    @Embedded val a: Annotation,
    val title: String?,
    val author: String?,
)
