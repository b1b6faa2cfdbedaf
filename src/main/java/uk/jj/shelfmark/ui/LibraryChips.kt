package uk.jj.shelfmark.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import uk.jj.shelfmark.data.ChipCounts
import uk.jj.shelfmark.data.NameCount
import uk.jj.shelfmark.lookup.BookFilter

/** Cross-screen state for the expandable shelf-count chips: which chip drilled down, and the counts/category trees it displays. */
object LibraryChips {
    /** The active drill-down filter; [BookFilter.NONE] = off. */
    var filter by mutableStateOf(BookFilter.NONE, neverEqualPolicy())

    /** Live have-it counts backing the chips; null before first compute. */
    var have: ChipCounts? = null

    /** The user's category tree for child expansion as the drill path deepens; empty until loaded. */
    var cats: List<NameCount> = emptyList()
}
