package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.BookLite

/** Maps an item index to the key computed by [key] for that item. */
class ItemKeyAdapter(
    private val key: (BookLite) -> Any,
    private val items: List<BookLite>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, or Compose lazy layouts throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
