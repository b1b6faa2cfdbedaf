/*
 * Turns a list position into its item's key by applying key to items[position]; an index outside
 * items throws.
 */
package uk.jj.shelfmark.ui

class BookListItemKey : Function1<Int, Any?> {
    private val key: Function1<Any?, Any?>
    private val items: List<Any?>

    constructor(key: Function1<Any?, Any?>, items: List<Any?>) {
        this.key = key
        this.items = items
    }

    override fun invoke(position: Int): Any? {
        return key(items[position])
    }
}
