/*
 * Turns a per-item content type function into an index-based one by applying it to items[index].
 */
package uk.jj.shelfmark.ui

class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
