/*
 * Maps a lazy list position to its item's content type via contentType.
 */
package uk.jj.shelfmark.ui

class BookListItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
