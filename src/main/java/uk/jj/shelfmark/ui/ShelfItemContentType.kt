/*
 * Maps a list index to the content type of the item there; an index outside items throws.
 */
package uk.jj.shelfmark.ui

class ShelfItemContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(i: Int): Any? = contentType(items[i])
}
