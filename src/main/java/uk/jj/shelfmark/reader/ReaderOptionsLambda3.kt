package uk.jj.shelfmark.reader

import uk.jj.shelfmark.data.Prefs

// Picks the reader option handler to run from classId.
class ReaderOptionsLambda3(
    private val prefs: Prefs,
    private val activity: ReaderActivity,
    private val classId: Int,
) : Function1<Any, Any> {
    /**
     * p1 must have the type the chosen case casts to, or a ClassCastException is thrown. Any
     * classId outside 0..7 runs the Item4 checked-change handler.
     */
    override fun invoke(p1: Any): Any = when (classId) {
        // Slider values arrive boxed, so p1 must be a Float here.
        0 -> onSliderChange(prefs, activity, (p1 as Float).toFloat())
        1 -> MoreSheet.Item10.onTextChange(prefs, p1 as String, activity)
        2 -> MoreSheet.Item12.onCheckedChange(prefs, activity, p1 as Boolean)
        3 -> MoreSheet.Item12.onSwitchChange(prefs, activity, p1 as Boolean)
        4 -> MoreSheet.Item12.onToggleChange(prefs, activity, p1 as Boolean)
        5 -> MoreSheet.Item14.onCheckedChange(prefs, activity, p1 as Boolean)
        6 -> MoreSheet.Item2.onCheckedChange(prefs, activity, p1 as Boolean)
        7 -> MoreSheet.Item2.onSwitchChange(prefs, activity, p1 as Boolean)
        else -> MoreSheet.Item4.onCheckedChange(prefs, activity, p1 as Boolean)
    }
}
