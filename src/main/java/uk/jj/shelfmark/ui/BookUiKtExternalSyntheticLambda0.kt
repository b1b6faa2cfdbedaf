package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// classId selects which recomposition call runs with the captured values.
class BookUiKtExternalSyntheticLambda0 private constructor(
    val classId: Int,
    val text: String,
    val onClick: Function0<*>,
    val onChange: Function1<*, *>,
    val flags: Int
) : Function2<Any?, Any?, Any?> {
  /**
   * Both constructors take a String, two functions and an Int; only the order of the two function
   * types differs, and that order alone picks classId 0 or 1.
   */
  constructor(text: String, onClick: Function0<*>, onChange: Function1<*, *>, flags: Int) :
      this(0, text, onClick, onChange, flags)

  constructor(text: String, onChange: Function1<*, *>, onClick: Function0<*>, flags: Int) :
      this(1, text, onClick, onChange, flags)

  override fun invoke(p1: Any?, p2: Any?): Any? {
    // A caller passing anything but a Composer and an Int fails here with ClassCastException.
    val composer = p1 as Composer
    val changed = p2 as Int
    when (classId) {
      0 -> return BookUiKt.recomposeLabelActions(text, onClick, onChange, flags, composer, changed)
      else -> return ScreensKt.recomposeScreenLabelActions(text, onClick, onChange, flags, composer, changed)
    }
  }
}
