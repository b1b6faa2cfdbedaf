package uk.jj.shelfmark.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import uk.jj.shelfmark.data.Book

// classId selects which sheet action runs with the captured callbacks and book.
class BookUiKtBookDetailsSheet1ExternalSyntheticLambda0(
    val dismiss: Function0<*>,
    val action: Function1<*, *>,
    val book: Book,
    val classId: Int
) : Function0<Any?> {
  public override operator fun invoke(): Any? {
    when (classId) {
      // Only 0 runs primaryBookAction; any other id runs secondaryBookAction. The Unit in the
      // dismiss cast is erased and never checked.
      0 -> return BookUiKtBookDetailsSheet1.primaryBookAction(dismiss as Function0<Unit>, action, book)
      else -> return BookUiKtBookDetailsSheet1.secondaryBookAction(dismiss as Function0<Unit>, action, book)
    }
  }
}
