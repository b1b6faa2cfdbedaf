package uk.jj.shelfmark.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.Book

/**
 * Book callback shared by two home screen items; [classId] selects which item's handler runs.
 */
internal class BookSelectLambda(
    val context: Context,
    val scope: CoroutineScope,
    val classId: Int,
) : Function1<Book, Any> {

    override fun invoke(book: Book): Any {
        // Only classId 0 selects HomeScreenItem5; every other value, negatives included, runs
        // HomeScreenItem7's handler.
        return when (classId) {
            0 -> HomeScreenItem5.openBook(context, scope, book)
            else -> HomeScreenItem7.openBook(context, scope, book)
        }
    }
}
