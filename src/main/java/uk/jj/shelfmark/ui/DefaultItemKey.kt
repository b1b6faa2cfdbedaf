package uk.jj.shelfmark.ui

/** Gives no value for any item. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null for every item; as a lazy-list key, position then identifies items.
     */
    override fun invoke(entry: Any?) = null
}
