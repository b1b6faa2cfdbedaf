/*
 * Composes the book at index i of a lazy list as a 112 dp wide BookTile showing its lite() form.
 * It records whether scope and index changed, and skips the item when nothing did and the composer
 * allows. Otherwise it reuses or rebuilds the remembered click and long-click callbacks.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.jj.shelfmark.data.Book

class ShelfBookItem(
	private val items: List<Book>,
	private val onClick: (Book) -> Unit,
	private val onLong: (Book) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
	@Suppress("UNCHECKED_CAST")
	override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
		var dirty = changed
		// The composer is asked only when the caller left these bits zero: 4 or 2 for scope and 32
		// or 16 for index mean changed or unchanged.
		if ((changed and 6) == 0) {
			dirty = dirty or (if (composer.changed(scope)) 4 else 2)
		}
		if ((changed and 0x30) == 0) {
			dirty = dirty or (if (composer.changed(i)) 32 else 16)
		}
		// Nothing changed since the last composition: skip this item.
		if ((dirty and 0x93) == 146 && composer.skipping) {
			// With changed 0 and nothing new, dirty is 18, and 18 and 0x93 is 18, not 146, so the
			// item does not skip.
			composer.skipToGroupEnd()
			return
		}
		val book = items[i]
		composer.startReplaceGroup(-1159231794)
		val lite = book.lite()
		val modifier = Modifier.width(112.dp)
		composer.startReplaceGroup(-1007224281)
		// The click callback is rebuilt only when onClick or book changes, or when nothing is
		// remembered yet.
		val clickChanged = composer.changed(onClick) or composer.changed(book)
		var click = composer.rememberedValue()
		if (clickChanged || click === Composer.Empty) {
			click = ShelfBookClick(onClick, book)
			composer.updateRememberedValue(click)
		}
		composer.endReplaceGroup()
		composer.startReplaceGroup(-1007223482)
		val longChanged = composer.changed(onLong) or composer.changed(book)
		var longClick = composer.rememberedValue()
		if (longChanged || longClick === Composer.Empty) {
			longClick = ShelfBookLongClick(onLong, book)
			composer.updateRememberedValue(longClick)
		}
		composer.endReplaceGroup()
		BookTile(
			lite,
			modifier,
			false,
			click as () -> Unit,
			longClick as () -> Unit,
			composer,
			48,
			4,
		)
		composer.endReplaceGroup()
	}
}
