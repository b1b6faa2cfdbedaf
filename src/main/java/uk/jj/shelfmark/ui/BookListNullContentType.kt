/*
 * Maps every item, null included, to a null result.
 */
package uk.jj.shelfmark.ui

object BookListNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
