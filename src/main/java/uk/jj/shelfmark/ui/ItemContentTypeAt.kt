/*
 * Adapts a per-element content-type function into a lookup by index into items.
 */
package uk.jj.shelfmark.ui

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
