package uk.jj.shelfmark.lookup

/** One genre chip. */
data class GenreChip(
    /* The genre tags in this chip. */
    val at: List<String>,
    /* The displayed name. */
    val label: String,
    /* The chip's count. */
    val n: Int,
)
