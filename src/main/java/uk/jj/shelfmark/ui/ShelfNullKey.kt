/*
 * Returns null for any item, so every item maps to the same result.
 */
package uk.jj.shelfmark.ui

object ShelfNullKey : (Any?) -> Any? {
	override fun invoke(item: Any?): Any? = null
}
