package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.stats.Period

/**
 * One function type shared by many fields and selectors; classId chooses which handler gets the
 * state and argument.
 */
class CategoryPickerSyntheticLambda3(
    private val state: MutableState<*>,
    private val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any {
        // Argument type must suit the handler: ids 0–9 take String, 10–11 Book, any other Period;
        // a mismatch throws ClassCastException.
        when (classId) {
            0 -> return CategoryPicker3.onQueryChange(state, p as String)
            1 -> return BookDetailsSheet11.onValueChange(state, p as String)
            2 -> return BookDetailsSheet7.onFirstChange(state, p as String)
            3 -> return BookDetailsSheet7.onSecondChange(state, p as String)
            4 -> return BookDetailsSheet7.onThirdChange(state, p as String)
            5 -> return BookDetailsSheet7.onFourthChange(state, p as String)
            6 -> return MoreScreensCollections6.onNameChange(state, p as String)
            7 -> return MoreScreensNameList4.onNameChange(state, p as String)
            8 -> return MoreScreensNotes2.onTextChange(state, p as String)
            9 -> return ScreensBookList3.onQueryChange(state, p as String)
            10 -> return ScreensHomeBook5.onBookSelected(state, p as Book)
            11 -> return ScreensHomeBook7.onBookSelected(state, p as Book)
            else -> return StatsScreen2.onPeriodChange(state, p as Period)
        }
    }
}
