package uk.jj.shelfmark.ui

import uk.jj.shelfmark.lookup.BookFilter

/**
 * One callback type serves several actions, and id picks which one runs. Any id other than 0–3
 * runs action 4.
 */
class FilterRows12ExternalSyntheticLambda1(val set: (BookFilter) -> Unit, val filter: BookFilter, val id: Int) : () -> Any? {
    override operator fun invoke(): Any? = when (id) {
			0 -> filterRows12Action0(set, filter)
			1 -> filterRows12Action1(set, filter)
			2 -> filterRows12Action2(set, filter)
			3 -> filterRows12Action3(set, filter)
			else -> filterRows12Action4(set, filter)
		}
}
