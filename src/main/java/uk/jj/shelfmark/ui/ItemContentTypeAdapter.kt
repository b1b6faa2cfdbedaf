package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.BookLite

/** Maps an item index to the content type computed by [contentType] for that item. */
class ItemContentTypeAdapter(
    private val contentType: (BookLite) -> Any?,
    private val items: List<BookLite>,
) : (Int) -> Any? {
    /**
     * Items returning equal content types may reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
