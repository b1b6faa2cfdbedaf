package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// classId selects which recomposition call runs with the captured values.
class BookUiKtExternalSyntheticLambda8(
    val first: Any?,
    val second: Any?,
    val flags: Int,
    val defaults: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
  public override operator fun invoke(p1: Any?, p2: Any?): Any? {
    val composer: Composer = p1 as Composer
    val changed: Int = p2 as Int
    // Ids 0 to 2 expect a Modifier and a Function3. Any other id expects a List and a LocalDate,
    // so a mismatched id throws ClassCastException.
    when (classId) {
      0 -> return BookUiKt.recomposeContainer(first as Modifier, second as Function3<*, *, *, *>, flags, defaults, composer, changed)
      1 -> return BookUiKt.recomposeSecondaryContainer(first as Modifier, second as Function3<*, *, *, *>, flags, defaults, composer, changed)
      2 -> return StatsScreenKt.recomposeStatsContainer(first as Modifier, second as Function3<*, *, *, *>, flags, defaults, composer, changed)
      else -> return StatsScreenKt.recomposeCalendar(first as List<*>, second as LocalDate, flags, defaults, composer, changed)
    }
  }
}
