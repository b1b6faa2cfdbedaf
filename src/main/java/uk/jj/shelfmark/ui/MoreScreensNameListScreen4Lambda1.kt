package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.SeriesRow
import uk.jj.shelfmark.lookup.Person

// Dispatches to the series or person handler of NameListScreen depending on classId
class MoreScreensNameListScreen4Lambda1(
    val classId: Int,
    val label: String,
    val action: (Any?) -> Any?
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        // classId 0 casts the argument to SeriesRow. Any other value casts it to Person, so a
        // mismatched argument throws ClassCastException.
        return when (classId) {
            0 -> {
                val sr = o as SeriesRow
                MoreScreensNameListScreen4.lambdaSeries(action, label, sr)
            }
            else -> {
                val p = o as Person
                MoreScreensNameListScreen4.lambdaPerson(action, label, p)
            }
        }
    }
}
