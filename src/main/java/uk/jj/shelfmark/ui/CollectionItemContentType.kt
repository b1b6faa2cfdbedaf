/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package uk.jj.shelfmark.ui

internal class CollectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
