/*
 * Packs the captured values of one of several list-content or action lambdas into a single
 * Function1, with classId choosing which function receives them when it is invoked. Each
 * constructor stores its arguments in the four generic slots in exactly the order that invoke's
 * matching branch casts them back. Slot order and classId must therefore change together.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookLite

class BookListLazyLambda : Function1<Any?, Any?> {
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    constructor(first: Any?, second: Any?, third: Any?, fourth: MutableState<*>, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Fixes classId 3 for the notes content: context goes into second and scope into third,
     * matching the casts in branch 3.
     */
    constructor(
        list: List<*>,
        scope: CoroutineScope,
        context: Context,
        db: AppDb
    ) {
        this.classId = 3
        this.first = list
        this.third = scope
        this.second = context
        this.fourth = db
    }

    /**
     * Fixes classId 1 for the book details action, whose invoke argument must be a String.
     */
    constructor(
        scope: CoroutineScope,
        state: MutableState<*>,
        context: Context,
        book: Book
    ) {
        this.classId = 1
        this.third = scope
        this.fourth = state
        this.second = context
        this.first = book
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // Every cast is unchecked, so a slot holding the wrong type only fails with a
        // ClassCastException when invoked, not at construction. Any classId other than 0 to 3
        // falls through to homeLazyContent.
        when (classId) {
            0 -> return bookListLazyContent(
                first as List<BookLite>,
                second as Context,
                third as CoroutineScope,
                fourth as MutableState<Boolean>,
                p1 as LazyListScope
            )
            1 -> return bookDetailsSheetAction(
                third as CoroutineScope,
                fourth as MutableState<Boolean>,
                second as Context,
                first as Book,
                p1 as String
            )
            2 -> return collectionsLazyContent(
                first as State<String?>,
                second as Function1<String?, Int?>,
                third as State<String>,
                fourth as MutableState<Int>,
                p1 as LazyListScope
            )
            3 -> return notesLazyContent(
                first as List<BookLite>,
                third as CoroutineScope,
                second as Context,
                fourth as AppDb,
                p1 as LazyListScope
            )
            else -> return homeLazyContent(
                first as State<String?>,
                second as Context,
                third as CoroutineScope,
                fourth as MutableState<Boolean>,
                p1 as LazyListScope
            )
        }
    }
}
