package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableState

class ReaderScreenLambda13(@JvmField val activity: ReaderActivity, @JvmField val state: MutableState<*>, @JvmField val classId: Int) : Function0<Any?> {
  /**
   * Takes its arguments in reverse order and always fixes classId at 1, the BottomBar target.
   */
  constructor(state: MutableState<*>, activity: ReaderActivity) : this(activity, state, 1) {
  }
  override fun invoke(): Any? {
    // Each branch passes state first, then activity, the reverse of the primary constructor's
    // field order. Any id above 5 goes to the last TopBar target.
    return when (classId) {
      0 -> {
        val capturedState = state
        val capturedActivity = activity
        ReaderScreenKt.`$r8$lambda$y5I_AMmTlVayCucdMxPjlmsfPRE`(capturedState, capturedActivity)
      }
      1 -> {
        val capturedState = state
        val capturedActivity = activity
        `ReaderScreenKt$BottomBar$1`.`$r8$lambda$gqmt9F4p7lLIKERXu_dHsFOEBpw`(capturedState, capturedActivity)
      }
      2 -> {
        val capturedState = state
        val capturedActivity = activity
        `ReaderScreenKt$TopBar$1$1$8$3`.`$r8$lambda$mJY7EPGQ0S5b5FWqONha7DFbrRA`(capturedState, capturedActivity)
      }
      3 -> {
        val capturedState = state
        val capturedActivity = activity
        `ReaderScreenKt$TopBar$1$1$8$3`.`$r8$lambda$TkUobgdvP3H9hbStv1iwlWT_txI`(capturedState, capturedActivity)
      }
      4 -> {
        val capturedState = state
        val capturedActivity = activity
        `ReaderScreenKt$TopBar$1$1$8$3`.`$r8$lambda$XR5ZuvL1T_P__dwY4LP7c1R6TbA`(capturedState, capturedActivity)
      }
      5 -> {
        val capturedState = state
        val capturedActivity = activity
        `ReaderScreenKt$TopBar$1$1$8$3`.`$r8$lambda$Vk7zurcT4pTMizrzq_J8CG9KrhI`(capturedState, capturedActivity)
      }
      else -> {
        val capturedState = state
        val capturedActivity = activity
        `ReaderScreenKt$TopBar$1$1$8$3`.`$r8$lambda$fvoeXlusTxIrbCGuZvr2udysbM8`(capturedState, capturedActivity)
      }
    }
  }
}
