/*
 * Supplies a content-type function that returns null for every item.
 */
package uk.jj.shelfmark.reader

val ContentsSheetDefaultContentType = object : Function1<Any, Void?> {
    override fun invoke(item: Any) = null
}
