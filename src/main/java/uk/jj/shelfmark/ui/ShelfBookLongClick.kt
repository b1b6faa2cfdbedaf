/*
 * A zero-argument callback that passes its fixed book to onLong.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.Book

internal class ShelfBookLongClick(
	private val onLong: (Book) -> Unit,
	private val book: Book,
) : () -> Unit {
	override fun invoke() = onLong(book)
}
