package uk.jj.shelfmark.ui

/**
 * A category row's action: an unplaced row opens its books by category,
 * a row with subcategories descends into the named path, and any other
 * row opens the books on that shelf.
 */
internal class CategoriesScreenCategoryAction(
    private val at: List<String>,
    private val name: String,
    private val unplaced: Boolean,
    private val go: (String) -> Unit,
    private val label: String,
    private val v: IntArray,
) : () -> Unit {
    override fun invoke() {
        // E.g. at ["Fiction"] and name "Crime" give "Fiction / Crime".
        val path = (at + name).joinToString(" / ")
        // This is checked before v[1], so an unplaced row never descends.
        if (unplaced) {
            go(Routes.books("cat", name, label))
        } else if (v[1] == 1) {
            go(Routes.cats(path))
        } else {
            go(Routes.books("shelf", path, label))
        }
    }
}
