package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyListScope

/**
 * One class serves two list-building callbacks; classId 0 picks the first, any other value the
 * second.
 */
class ReaderScreenLambda0(@JvmField val state: ReaderState, @JvmField val activity: ReaderActivity, @JvmField val classId: Int) : Function1<LazyListScope, Any?> {
  override fun invoke(p0: LazyListScope): Any? {
    val id = classId
    return when (id) {
      0 -> ReaderScreenKt.`$r8$lambda$qcRwGPptsFBmk_7BcmMEIaVNcqI`(state, activity, p0)
      else -> ReaderScreenKt.`$r8$lambda$4GIJ0W7kQsaTlOVJr0vl3fl0Bz8`(state, activity, p0)
    }
  }
}
