package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState

/**
 * Click callback that stores its captured collection into deleting via
 * collectionsScreenSetDeleting.
 */
internal class CollectionDeleteAction(
    private val collection: uk.jj.shelfmark.data.BookCollection,
    private val deleting: MutableState<uk.jj.shelfmark.data.BookCollection?>,
) : () -> Unit {

    override fun invoke() {
        collectionsScreenSetDeleting(deleting, collection)
    }
}
