package uk.jj.shelfmark.reader

/**
 * A text selection in the book; [cfi] locates it as an EPUB CFI.
 */
data class Selection(
    /** Selected text. */
    val text: String,
    /** CFI of the selection. */
    val cfi: String,
)
