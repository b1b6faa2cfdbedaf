package uk.jj.shelfmark.reader

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Same shape as the state variant: classId 0 selects the first target, anything else the second.
 */
class ReaderScreenLambda1(@JvmField val list: List<*>, @JvmField val activity: ReaderActivity, @JvmField val classId: Int) : Function1<LazyListScope, Any?> {
  override fun invoke(p0: LazyListScope): Any? {
    val id = classId
    return when (id) {
      0 -> ReaderScreenKt.`$r8$lambda$CTtW5QN7aEd7vVDHJjU4fhfAfiQ`(list, activity, p0)
      else -> ReaderScreenKt.`$r8$lambda$GUywhJW62mycBRsVc9eb91eduLM`(list, activity, p0)
    }
  }
}
