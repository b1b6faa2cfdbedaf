/*
 * Turns a list index into the content type of the book at that index.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.Book

class TitleItemsContentTypeAt(private val contentType: Function1<Book?, Any?>, private val items: List<Book>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(this.items[index])
}
