package uk.jj.shelfmark.ui

/**
 * Always returns null, whatever argument it is given.
 */
object BookListNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
