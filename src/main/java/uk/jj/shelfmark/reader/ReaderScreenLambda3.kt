package uk.jj.shelfmark.reader

import androidx.compose.runtime.Composer

/**
 * p0 must be a Composer and p1 an Int, or the casts throw. classId picks one of eight targets, ids
 * above 6 reaching the last; index passes through unchanged.
 */
class ReaderScreenLambda3(@JvmField val activity: ReaderActivity, @JvmField val index: Int, @JvmField val classId: Int) : Function2<Any?, Any?, Any?> {
  override fun invoke(p0: Any?, p1: Any?): Any? {
    return when (classId) {
      0 -> ReaderScreenKt.`$r8$lambda$hcTlx5pK5b9jW4qF8VjAAkN97pE`(activity, index, p0 as Composer, p1 as Int)
      1 -> ReaderOptionsKt.`$r8$lambda$1ig7J2Kh_uQvxZRqYBMvVGhf94I`(activity, index, p0 as Composer, p1 as Int)
      2 -> ReaderOptionsKt.`$r8$lambda$PFE2QSKOyReAh6FXzGjI0iiHM_Q`(activity, index, p0 as Composer, p1 as Int)
      3 -> ReaderOptionsKt.`$r8$lambda$VdmgGDo_uMcDbgWxL5dSC4K8Cyc`(activity, index, p0 as Composer, p1 as Int)
      4 -> ReaderOptionsKt.`$r8$lambda$SdWgaH2db_wNuj7CHWhKLeH6Rxk`(activity, index, p0 as Composer, p1 as Int)
      5 -> ReaderScreenKt.`$r8$lambda$1OD2zcqRnzr1w4Uya1HmmxCPdzc`(activity, index, p0 as Composer, p1 as Int)
      6 -> ReaderScreenKt.`$r8$lambda$WvtBekDKdTCsHeGh693NX_R45ik`(activity, index, p0 as Composer, p1 as Int)
      else -> ReaderScreenKt.`$r8$lambda$jXjBHRiW_tMc8uO5GmtamQE3F8o`(activity, index, p0 as Composer, p1 as Int)
    }
  }
}
