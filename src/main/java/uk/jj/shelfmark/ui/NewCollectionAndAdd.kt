package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.Book

/** Creates the collection, adds the book to it and records the new id in [mine]. */
internal suspend fun newCollectionAndAdd(
    context: Context,
    name: String,
    b: Book,
    mine: MutableState<Set<String>>,
) {
    val id = Actions.newCollection(context, name)
    Actions.setInCollection(context, id, b.md5, true)
    // Updated only after both calls return; if either throws, mine stays unchanged.
    mine.value = mine.value + id
}
