package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Annotation

/**
 * Three no-argument callbacks over one activity and annotation; classId 0, 1, or any other value
 * selects the target.
 */
class ReaderScreenLambda20(@JvmField val activity: ReaderActivity, @JvmField val annotation: Annotation, @JvmField val classId: Int) : Function0<Any?> {
  override fun invoke(): Any? {
    return when (classId) {
      0 -> {
        val capturedActivity = activity
        val capturedAnnotation = annotation
        ReaderScreenKt.`$r8$lambda$wrJqpWZWdfzSeDrOKklm_N_CWdI`(capturedActivity, capturedAnnotation)
      }
      1 -> {
        val capturedActivity = activity
        val capturedAnnotation = annotation
        `ReaderScreenKt$ReaderScreen$1$3$11$2`.`$r8$lambda$12Ss4JZAK0sJBMCZpNIOlJa_GDs`(capturedActivity, capturedAnnotation)
      }
      else -> {
        val capturedActivity = activity
        val capturedAnnotation = annotation
        ReaderScreenKt.`$r8$lambda$vJ4dE5v_UxJNpH1FPRZgWfYiN1s`(capturedActivity, capturedAnnotation)
      }
    }
  }
}
