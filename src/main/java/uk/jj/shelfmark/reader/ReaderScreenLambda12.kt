package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * One class covers thirteen one-argument callbacks on a MutableState; classId picks the target,
 * and any id above 11 reaches the last.
 */
class ReaderScreenLambda12(@JvmField val state: MutableState<*>, @JvmField val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    return when (classId) {
      // Each cast must match its branch: id 2 expects a Float, id 5 an Offset, all others a
      // String; a mismatch throws ClassCastException.
      0 -> ReaderScreenKt.`$r8$lambda$P5vf2MVgywppdrdD7i3BM63Fp6g`(state, p0 as String)
      1 -> `PdfFastActivity$Screen$7`.`$r8$lambda$hzFv0KlF_1YReJxj9qn7zbSZXdQ`(state, p0 as String)
      2 -> `ReaderScreenKt$BottomBar$1`.`$r8$lambda$pNyGRHUL_ZHW4IJey5onXyzc9g0`(state, p0 as Float)
      3 -> `ReaderScreenKt$BottomBar$5`.`$r8$lambda$hSs80yXpH2UQMMqF0QMPdHeC65k`(state, p0 as String)
      4 -> `ReaderScreenKt$ReaderScreen$1$14$4`.`$r8$lambda$X1v1TbLp9AVbrjzxu_VgUYAIBUU`(state, p0 as String)
      5 -> `ReaderScreenKt$ReaderScreen$1$3$3$1`.`$r8$lambda$BAMz_N0Fi8lgJ4_vZDlKeUVj1z0`(state, p0 as Offset)
      6 -> ReaderOptionsKt.`$r8$lambda$IzHZRiCYXPHtD1SldiF3PJSeQhI`(state, p0 as String)
      7 -> ReaderOptionsKt.`$r8$lambda$sQb6x1oDsg6NG2bcRFGb6TBrGKQ`(state, p0 as String)
      8 -> ReaderOptionsKt.`$r8$lambda$gDssdMH3XYo_G9xkT9X6SH9iFZk`(state, p0 as String)
      9 -> ReaderOptionsKt.`$r8$lambda$lI7CRRpmK7K9fVQyDJbqeJ5Lv_U`(state, p0 as String)
      10 -> ReaderOptionsKt.`$r8$lambda$Ol6Zu79_a5QLpfptqO_ieCw_E2c`(state, p0 as String)
      11 -> ReaderOptionsKt.`$r8$lambda$zQv1epnyWT2v0wxVCYygBZpOtlY`(state, p0 as String)
      else -> ReaderOptionsKt.`$r8$lambda$t_z9eWp5MZvikG_9W6ptTzx0_iQ`(state, p0 as String)
    }
  }
}
