package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState

/**
 * Click callback that puts its captured collection into deleting, which asks to confirm the delete.
 */
internal class CollectionDeleteAction(
    private val collection: uk.jj.shelfmark.data.BookCollection,
    private val deleting: MutableState<uk.jj.shelfmark.data.BookCollection?>,
) : () -> Unit {

    override fun invoke() {
        deleting.value = collection
    }
}
