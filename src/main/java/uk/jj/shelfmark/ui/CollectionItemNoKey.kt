/*
 * Key function that gives null for every item, whatever it holds.
 */
package uk.jj.shelfmark.ui

internal object CollectionItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
