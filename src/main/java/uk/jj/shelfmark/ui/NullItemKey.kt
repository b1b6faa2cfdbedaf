/*
 * A key function that ignores its item and always returns null.
 */
package uk.jj.shelfmark.ui

public object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
