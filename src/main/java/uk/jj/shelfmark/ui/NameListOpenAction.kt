package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.SeriesRow
import uk.jj.shelfmark.lookup.Person

// Dispatches to the series or person handler of NameListScreen depending on rowType
class NameListOpenAction(
    val rowType: Int,
    val kind: String,
    val action: (Any?) -> Any?
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        // rowType 0 casts the argument to SeriesRow. Any other value casts it to Person, so a
        // mismatched argument throws ClassCastException.
        return when (rowType) {
            0 -> {
                val sr = o as SeriesRow
                NameListRoutes.seriesBooks(action, kind, sr)
            }
            else -> {
                val p = o as Person
                NameListRoutes.authorBooks(action, kind, p)
            }
        }
    }
}
