package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import uk.jj.shelfmark.data.BookLite
import uk.jj.shelfmark.reader.ReaderOptionsKt
import uk.jj.shelfmark.reader.ReaderScreenKt
import uk.jj.shelfmark.stats.Dashboard

// classId selects which recomposition call runs with the captured values.
class BookUiKtExternalSyntheticLambda10(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val flags: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
  /**
   * This overload stores onClick in second and label in third, so case 2 swaps them back when
   * calling recomposeToolbarButton.
   */
  constructor(vector: ImageVector, label: String, onClick: Function0<*>, flags: Int) :
      this(vector, onClick, label, flags, 2)

  public override operator fun invoke(p1: Any?, p2: Any?): Any? {
    val composer: Composer = p1 as Composer
    val changed: Int = p2 as Int
    // Each case casts first, second and third to its own types, so a classId paired with the wrong
    // values throws ClassCastException. Any id other than 0 to 4 reaches recomposeStatSection.
    when (classId) {
      0 -> return BookUiKt.recomposeBookLiteRow(first as BookLite, second as Function0<Unit>, third as Function0<Unit>, flags, composer, changed)
      1 -> return ReaderOptionsKt.recomposeOptionFlag(first as String, second as Boolean, third as Modifier, flags, composer, changed)
      2 -> return ReaderScreenKt.recomposeToolbarButton(first as ImageVector, third as String, second as Function0<Unit>, flags, composer, changed)
      3 -> return StatsScreenKt.recomposeDashboard(first as Dashboard, second as Function0<Unit>, third as Function0<Unit>, flags, composer, changed)
      4 -> return StatsScreenKt.recomposeStatLabel(first as String, second as String, third as Modifier, flags, composer, changed)
      else -> return StatsScreenKt.recomposeStatSection(first as String, second as String, third as Function3<*, *, *, *>, flags, composer, changed)
    }
  }
}
