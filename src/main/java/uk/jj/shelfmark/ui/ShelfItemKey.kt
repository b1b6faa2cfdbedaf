/*
 * Maps a list index to the key of the item there; an index outside items throws.
 */
package uk.jj.shelfmark.ui

class ShelfItemKey(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(i: Int): Any? = key(items[i])
}
