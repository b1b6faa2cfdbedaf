package uk.jj.shelfmark.ui

import kotlin.jvm.functions.Function0
import uk.jj.shelfmark.data.BookLite

// classId selects which call runs with the captured book.
class BookUiKtExternalSyntheticLambda4(
    val lite: BookLite,
    val classId: Int
) : Function0<Any?> {
  public override operator fun invoke(): Any? {
    val id = classId
    val book = lite
    // Only 0 picks bookLitePrimary; every other classId runs bookLiteSecondary.
    return when (id) {
      0 -> BookUiKt.bookLitePrimary(book)
      else -> BookUiKt.bookLiteSecondary(book)
    }
  }
}
