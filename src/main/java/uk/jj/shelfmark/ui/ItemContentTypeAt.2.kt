package uk.jj.shelfmark.ui

/**
 * p1 must lie within items; contentType sees the item, not the index.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
