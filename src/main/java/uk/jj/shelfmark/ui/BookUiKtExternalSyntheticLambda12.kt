package uk.jj.shelfmark.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

// classId selects which callback-forwarding call runs with the captured function.
class BookUiKtExternalSyntheticLambda12(
    val callback: Function1<*, *>,
    val classId: Int
) : Function0<Any?> {
  public override operator fun invoke(): Any? {
    val id = classId
    val function = callback
    // Ids 1 and 2 go to two different filter classes. Ids 4 to 15 open MoreScreen entries one to
    // twelve. Every other id, negatives included, opens the thirteenth.
    return when (id) {
      0 -> BookUiKt.invokeBookUiCallback(function)
      1 -> ScreensKtFilterRows11.applyFilter(function)
      2 -> ScreensKtFilterRows12.applyFilter(function)
      3 -> ScreensKtHomeScreen2114.applyHomeAction(function)
      4 -> ScreensKtMoreScreen1.openFirstEntry(function)
      5 -> ScreensKtMoreScreen1.openSecondEntry(function)
      6 -> ScreensKtMoreScreen1.openThirdEntry(function)
      7 -> ScreensKtMoreScreen1.openFourthEntry(function)
      8 -> ScreensKtMoreScreen1.openFifthEntry(function)
      9 -> ScreensKtMoreScreen1.openSixthEntry(function)
      10 -> ScreensKtMoreScreen1.openSeventhEntry(function)
      11 -> ScreensKtMoreScreen1.openEighthEntry(function)
      12 -> ScreensKtMoreScreen1.openNinthEntry(function)
      13 -> ScreensKtMoreScreen1.openTenthEntry(function)
      14 -> ScreensKtMoreScreen1.openEleventhEntry(function)
      15 -> ScreensKtMoreScreen1.openTwelfthEntry(function)
      else -> ScreensKtMoreScreen1.openThirteenthEntry(function)
    }
  }
}
