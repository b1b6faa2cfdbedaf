package uk.jj.shelfmark.scan

/** Metadata read from a book file. */
data class FileMeta(
    val title: String = "",
    val author: String = "",
    val description: String = "",
    val subjects: List<String> = emptyList(),
    val series: String = "",
    val seriesIndex: Double? = null,
    val cover: ByteArray? = null,
)
