package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Annotation

/** Maps a list index to the content type of the item at that index. */
internal class ContentsSheetTypeFn(
    private val contentType: (Annotation) -> Any?,
    private val items: List<Annotation>,
) : Function1<Int, Any?> {
    /**
     * A null from contentType passes through unchanged; bad indexes throw.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
