package uk.jj.shelfmark.reader

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * extra is untyped because its cast depends on classId: MutableState for 0, PointerInputScope
 * otherwise; a mismatch throws ClassCastException.
 */
class ReaderScreenLambda14(@JvmField val activity: ReaderActivity, @JvmField val extra: Any?, @JvmField val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    return when (classId) {
      0 -> ReaderScreenKt.`$r8$lambda$iZdCn7mxFppjqlBmtb1kqQWQ6eM`(activity, extra as MutableState<*>, p0 as KeyboardActionScope)
      else -> `ReaderScreenKt$ReaderScreen$1$3$2$1`.`$r8$lambda$xMHIv9QAUuOldBHgRQt6TETtJR4`(activity, extra as PointerInputScope, p0 as Offset)
    }
  }
}
