package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import uk.jj.shelfmark.data.ChipCounts
import uk.jj.shelfmark.data.NameCount
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.lookup.GenreChip

/** Cross-screen state for the expandable shelf-count chips: which chip drilled down, and the counts/category trees it displays. */
object LibraryChips {
    /** The active drill-down filter; [BookFilter.NONE] = off. */
    var filter by mutableStateOf(BookFilter.NONE, neverEqualPolicy())

    /** Live have-it counts backing the chips; null before first compute. */
    var have: ChipCounts? = null

    /** The user's category tree for child expansion as the drill path deepens; empty until loaded. */
    var cats: List<NameCount> = emptyList()

    /** The first chip row: "All", the subject groups, then the genres. */
    @Composable
    fun FilterChipsGroups(filter: BookFilter, set: (BookFilter) -> Unit, groups: Map<String, Int>, genres: List<GenreChip>) =
        GroupChipRowContent(filter, set, groups, genres)()

    /** The second chip row: place, reading status, to read, favourites, recently added. It has its
     *  own "All" only when the group row above ([any]) does not. */
    @Composable
    fun FilterCounts(any: Boolean, filter: BookFilter, set: (BookFilter) -> Unit, c: ChipCounts?, kind: String) =
        ChipRowContent(any, filter, set, c, kind)
}
