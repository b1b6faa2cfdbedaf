package uk.jj.shelfmark.ui

/** Default content-type function: yields null for every item. */
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
