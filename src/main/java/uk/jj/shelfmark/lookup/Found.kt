package uk.jj.shelfmark.lookup

/** The result of a book lookup. */
data class Found(
    val title: String,
    val author: String,
    val subjects: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val coverUrl: String? = null,
    val year: Int? = null,
    val description: String = "",
    /** Position within the series, when known. */
    val seriesNumber: Double? = null,
    /** How strongly this looks like the searched title. */
    val confidence: Double = 0.0,
    /** True when the query matched with its words swapped. */
    val swapped: Boolean = false,
    /** A key identifying the book rather than this particular edition; blank when unknown. */
    val key: String = "",
)
