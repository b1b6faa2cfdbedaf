package uk.jj.shelfmark.ui

class BookListItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps an index to the item's content type; an index outside items throws.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
