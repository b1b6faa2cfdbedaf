package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import uk.jj.shelfmark.data.ChipCounts
import uk.jj.shelfmark.lookup.BookFilter

/**
 * The chips of the shelf's filter row. "All" is left out on the [groupRow]; [screen] names the list
 * being shown, and that list's own chip is left out.
 */
@Composable
internal fun ChipRowContent(
    groupRow: Boolean,
    filter: BookFilter,
    onChange: (BookFilter) -> Unit,
    have: ChipCounts?,
    screen: String,
) {
    // This is checked when no filter is active, and tapping it sets the filter to NONE.
    if (!groupRow) Chip(!filter.any, "All") { onChange(BookFilter.NONE) }
    // "On phone" / "In Drive" are shown when the shelf has books in both places or when one is
    // already active. Order: All · (On phone · In Drive) · Unread · Reading · Finished · To read ·
    // Favourites · Recently added. Same logic for the other conditions below.
    val bothPlaces = have != null && have.device > 0 && have.cloud > 0
    // A place chip stays shown while it is active, even if its count drops to zero, so an active
    // filter never vanishes from the row.
    if (bothPlaces || filter.place == "device") {
        Chip(filter.place == "device", "On phone") { onChange(filter.withPlace("device")) }
    }
    if (bothPlaces || filter.place == "cloud") {
        Chip(filter.place == "cloud", "In Drive") { onChange(filter.withPlace("cloud")) }
    }
    // Status chips (unread/reading/finished) — not on the Finished list, and only when they have
    // books or are active.
    if (screen != "finished") {
        // When the counts are unknown (have is null), each count is null, so every status chip is
        // shown.
        listOf(
            Triple("unread", "Unread", have?.unread),
            Triple("reading", "Reading", have?.reading),
            Triple("finished", "Finished", have?.finished),
        )
            .filter { (key, _, count) -> count == null || count > 0 || filter.status == key }
            .forEach { (key, label, _) -> Chip(filter.status == key, label) { onChange(filter.withStatus(key)) } }
    }
    // "To read" is only shown when marked books exist or it is active, and never on the To-read list itself.
    if (screen != "toread" && (have == null || have.toRead > 0 || filter.toRead))
        // This flips only the to-read flag; copy keeps the place, the status and the other flags
        // as they were.
        Chip(filter.toRead, "To read") { onChange(filter.copy(toRead = !filter.toRead)) }
    if (screen != "fav" && (have == null || have.fav > 0 || filter.fav))
        Chip(filter.fav, "Favourites") { onChange(filter.copy(fav = !filter.fav)) }
    // "Recently added" is offered on every list.
    if (have == null || have.recent > 0 || filter.recent)
        Chip(filter.recent, "Recently added") { onChange(filter.copy(recent = !filter.recent)) }
}
