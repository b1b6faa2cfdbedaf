package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Prefs

class ReaderOptionsLambda4(
    private val prefs: Prefs,
    private val activity: ReaderActivity,
    private val classId: Int,
) : Function0<Any> {
    /**
     * Any classId other than 0, 1 or 2 runs onPrefsDismiss.
     */
    override fun invoke(): Any = when (classId) {
        0 -> onPrefsClick(prefs, activity)
        1 -> ReaderScreenContent.Item3.Item12.onClick(prefs, activity)
        2 -> onPrefsConfirm(prefs, activity)
        else -> onPrefsDismiss(prefs, activity)
    }
}
