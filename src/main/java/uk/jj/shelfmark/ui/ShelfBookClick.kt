/*
 * A zero-argument callback that passes its fixed book to onClick.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.Book

internal class ShelfBookClick(
	private val onClick: (Book) -> Unit,
	private val book: Book,
) : () -> Unit {
	override fun invoke() = onClick(book)
}
