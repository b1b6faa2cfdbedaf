package uk.jj.shelfmark.ui

/**
 * p1 must lie within items, or items[p1] throws.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = key(items[p1])
}
