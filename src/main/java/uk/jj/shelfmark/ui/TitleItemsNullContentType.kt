package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.Book

// Default content type of a lazy list item: none
object TitleItemsNullContentType : Function1<@ParameterName(name = "it") Book?, Any?> {
    /**
     * Every item gets null, so all rows share one content type.
     */
    public override operator fun invoke(it: Book?): Any? {
        return null
    }
}
