/*
 * Turns a list index into the key computed for the book at it.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.Book

class ExactItemsKeyAt(private val key: Function1<Book?, Any>, private val items: List<Book>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(this.items[index])
}
