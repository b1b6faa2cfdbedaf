package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

// classId selects which recomposition call runs with the captured values.
class BookUiKtExternalSyntheticLambda7 private constructor(
    val classId: Int,
    val title: String,
    val subtitle: String,
    val value: Any?,
    val extra: Any?,
    val flags: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
  /**
   * With classId 1, value holds the ImageVector and extra holds onClick; invoke casts them back in
   * that order.
   */
  constructor(vector: ImageVector, title: String, subtitle: String, onClick: Function0<*>, flags: Int, defaults: Int) :
      this(1, title, subtitle, vector, onClick, flags, defaults)

  /**
   * With classId 0, value passes through uncast and extra must be a Modifier.
   */
  constructor(title: String, subtitle: String, value: Any?, modifier: Modifier, flags: Int, defaults: Int) :
      this(0, title, subtitle, value, modifier, flags, defaults)

  public override operator fun invoke(p1: Any?, p2: Any?): Any? {
    val composer: Composer = p1 as Composer
    val changed: Int = p2 as Int
    when (classId) {
      0 -> return BookUiKt.recomposeLabeledValue(title, subtitle, value, extra as Modifier, flags, defaults, composer, changed)
      else -> return ScreensKt.recomposeIconEntry(value as ImageVector, title, subtitle, extra as Function0<Unit>, flags, defaults, composer, changed)
    }
  }
}
