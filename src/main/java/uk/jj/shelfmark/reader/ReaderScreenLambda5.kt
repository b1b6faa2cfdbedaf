package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableState

/**
 * Twelve no-argument callbacks that each receive only the MutableState; classId chooses the
 * target, and any value above 10 falls to the last.
 */
class ReaderScreenLambda5(@JvmField val mutableState: MutableState<*>, @JvmField val classId: Int) : Function0<Any?> {
  override fun invoke(): Any? {
    val id = classId
    val s = mutableState
    return when (id) {
      0 -> ReaderScreenKt.`$r8$lambda$7eJIWMPFTibF9JBctqbnrmqaaZ8`(s)
      1 -> `PdfFastActivity$Screen$2$3`.`$r8$lambda$wj3OPQtNUv3tA0wwtMlAB4PRVd0`(s)
      2 -> `PdfFastActivity$Screen$2$3`.`$r8$lambda$MOtA68k5ZSPC2T0CTrrIIAjuEFo`(s)
      3 -> `PdfFastActivity$Screen$6`.`$r8$lambda$_WS3WsmFvxEvDkH_YzHDhiuVXao`(s)
      4 -> `ReaderOptionsKt$ColorEditor$4$1$2`.`$r8$lambda$rt8_Dvc8Z6bHgKPCZ8P39Gq4epc`(s)
      5 -> `ReaderOptionsKt$ColorEditor$4$1$2`.`$r8$lambda$C_XXwaXi3CSFnXR492K6t9LupkM`(s)
      6 -> `ReaderScreenKt$BottomBar$1`.`$r8$lambda$DF3SBch97g6xjNw5N24OFaMejdY`(s)
      7 -> `ReaderScreenKt$BottomBar$4`.`$r8$lambda$D9eYNpF0_GZuh8RRnrmiOnNnNf0`(s)
      8 -> `ReaderScreenKt$ReaderScreen$1$3$3$1`.`$r8$lambda$iJR79qsI3qiSXjasT_eHSmqYHs8`(s)
      9 -> `ReaderScreenKt$TopBar$1`.`$r8$lambda$BrrbKtZiZnsDXFfz_eItWYYjVDk`(s)
      10 -> `ReaderScreenKt$TopBar$1`.`$r8$lambda$8xMg9VpFIOx2BCImBQYuiHca1qc`(s)
      else -> PdfFastActivity.`$r8$lambda$5yOqOcSRtjADy2pKmSWrxHxmcuQ`(s)
    }
  }
}
