/*
 * Turns a per-item key function into a lookup by index; out-of-range indexes throw.
 */
package uk.jj.shelfmark.ui

internal class CollectionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(items[i])
}
