/*
 * Content-type function that ignores its element and returns null for each.
 */
package uk.jj.shelfmark.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(element: Any?): Nothing? = null
}
