package uk.jj.shelfmark.ui

/**
 * Navigates to the book list of a collection.
 */
internal class CollectionNavigateAction(
    private val go: (String) -> Unit,
    private val collection: uk.jj.shelfmark.data.BookCollection,
) : () -> Unit {

    override fun invoke() {
        // The route takes the literal "collection" tag plus both the id and name.
        go(Routes.books("collection", collection.id, collection.name))
    }
}
