/*
 * Stores up to three arguments plus changed and defaults for one of three restart bodies and
 * replays them when called with a composer and an Int. classId chooses the body and therefore the
 * casts: a section header, a page separator on a PdfFastActivity, or a menu row.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.reader.PdfFastActivity
import uk.jj.shelfmark.reader.restartMenuRow

/** Composable restart callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda20 : Function2<Any?, Any?, Any?> {
    /**
     * Chosen by the constructors; any value other than 0 or 1 runs the menu row branch.
     */
    val classId: Int
    val second: Any?
    val first: Any?
    val third: Any?
    val changed: Int
    val defaults: Int

    /**
     * Menu row form, fixed to classId 2. modifier goes to second and label to first, matching the
     * else branch, which passes second before first to restartMenuRow.
     */
    constructor(modifier: Modifier, label: String, content: Function3<*, *, *, *>, changed: Int, defaults: Int) {
        classId = 2
        second = modifier
        first = label
        third = content
        this.changed = changed
        this.defaults = defaults
    }

    /**
     * General form for ids 0 and 1. first must be a String or a PdfFastActivity, and second a
     * Function0 or a Book, to match the casts of the chosen branch.
     */
    constructor(first: Any?, second: Any?, third: Any?, changed: Int, defaults: Int, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.changed = changed
        this.defaults = defaults
    }

    override fun invoke(composerArg: Any?, forceArg: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val i = changed
                val i1 = defaults
                restartSectionHeader(first as String, second as Function0<*>, third as Function3<*, *, *, *>,
                    i, i1, composer, intValue)
            }
            1 -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val i = changed
                val i1 = defaults
                PdfFastActivity.restartPageSeparator(first as PdfFastActivity, second as Book, third as List<*>,
                    i, i1, composer, intValue)
            }
            else -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val i = changed
                val i1 = defaults
                restartMenuRow(second as Modifier, first as String, third as Function3<*, *, *, *>,
                    i, i1, composer, intValue)
            }
        }
    }
}
