package uk.jj.shelfmark.ui

import kotlin.jvm.functions.Function0
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.stats.Milestone

// classId selects which call runs with the captured value.
class BookUiKtExternalSyntheticLambda3(
    val classId: Int,
    val target: Any?
) : Function0<Any?> {
  public override operator fun invoke(): Any? {
    val id = classId
    val value = target
    // Id 0 expects a boxed Float, 1 a Book and 2 a MainActivity. Any other id casts to Milestone.
    return when (id) {
      0 -> BookUiKt.progressValue(value as Float)
      1 -> ScreensKtHomeScreen211132.bookAction(value as Book)
      2 -> MainActivity.handleActivityCallback(value as MainActivity)
      else -> StatsScreenKt.milestoneValue(value as Milestone)
    }
  }
}
