package uk.jj.shelfmark.ui

import android.view.View
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.reader.ReaderActivity
import uk.jj.shelfmark.reader.ReaderOptionsKt
import uk.jj.shelfmark.reader.ReaderScreenKt

// classId selects which recomposition call runs with the captured values.
class BookUiKtExternalSyntheticLambda2(
    val flags: Int,
    val classId: Int,
    val first: Any?,
    val second: Any?
) : Function2<Any?, Any?, Any?> {
  public override operator fun invoke(p1: Any?, p2: Any?): Any? {
    val id = classId
    val composer: Composer = p1 as Composer
    val changed: Int = p2 as Int
    // The id fixes the types of first and second, and a mismatch throws ClassCastException. Ids 0
    // and 5 both call into BookUiKt but expect different first types, ImageVector and String. Any
    // id outside 0 to 9 reaches recomposeStatLists.
    when (id) {
      0 -> return BookUiKt.recomposeIcon(first as ImageVector, second as Modifier, flags, composer, changed)
      1 -> return ReaderOptionsKt.recomposeOptionChoice(first as String, second as Function1<*, *>, flags, composer, changed)
      2 -> return ReaderOptionsKt.recomposeOptionsPanel(first as ReaderActivity, second as Modifier, flags, composer, changed)
      3 -> return ReaderScreenKt.recomposeReaderView(first as ReaderActivity, second as View, flags, composer, changed)
      4 -> return ReaderScreenKt.recomposeAnnotation(first as ReaderActivity, second as Annotation, flags, composer, changed)
      5 -> return BookUiKt.recomposeText(first as String, second as Modifier, flags, composer, changed)
      6 -> return MoreScreensKt.recomposeTitledSection(first as String, second as Function3<*, *, *, *>, flags, composer, changed)
      7 -> return MoreScreensKt.recomposeActions(first as Function1<*, *>, second as Function0<Unit>, flags, composer, changed)
      // Casts to Set<*> or Function1<*, *> check only the outer type. Element and argument types
      // are erased, so a wrong element type only fails later, where it is used.
      8 -> return SeriesListKt.recomposeSeriesSelection(first as Set<*>, second as Function1<*, *>, flags, composer, changed)
      9 -> return StatsScreenKt.recomposeStatPair(first as String, second as String, flags, composer, changed)
      else -> return StatsScreenKt.recomposeStatLists(first as List<*>, second as List<*>, flags, composer, changed)
    }
  }
}
