package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Annotation

/** Maps a list index to the key of the item at that index. */
internal class ContentsSheetKeyFn(
    private val key: (Annotation) -> Any,
    private val items: List<Annotation>,
) : Function1<Int, Any> {
    /**
     * Indexes items first, so an out-of-range index throws before key runs.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
