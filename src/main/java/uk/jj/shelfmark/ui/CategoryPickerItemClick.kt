/*
 * Selects a row's category as the main category and clears the sub path left from an earlier
 * choice.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.MutableState

internal class CategoryPickerItemClick(
    private val category: String,
    private val main: MutableState<String?>,
    private val sub: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        main.value = category
        sub.value = ""
    }
}
