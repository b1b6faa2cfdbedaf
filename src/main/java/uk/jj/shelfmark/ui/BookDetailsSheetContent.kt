/*
 * Draws the body of a book's details sheet from whatever book `bookState` holds. The top section
 * shows the cover, title, author and series links, a format line, reading time and an open button.
 * Below come a category row, action pills, the description and where the file is stored. Four
 * caller-owned boolean states each control one dialog: category picker, detail editor, collection
 * chooser and delete confirmation. A tap sets a flag, the dialog drawn after the column reads it
 * and clears it when closed, and every write runs as a coroutine on the caller's `scope`.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookCollection
import uk.jj.shelfmark.data.ReadingStats
import uk.jj.shelfmark.lookup.Shelves
import uk.jj.shelfmark.stats.Stats

/**
 * Taking the dialog flags as MutableState lets the sheet's owner and the action pills open the
 * same dialogs this function draws.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.BookDetailsSheetContent(
    scope: CoroutineScope,
    context: Context,
    bookState: State<Book?>,
    onDismiss: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpen: () -> Unit,
    db: AppDb,
    pickCategory: MutableState<Boolean>,
    pickCollections: MutableState<Boolean>,
    editDetails: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    collections: State<List<BookCollection>>
) {
    // A null book draws a plain 120dp box instead, so the sheet keeps some height while the book
    // loads or after it is gone.
    bookState.value?.let { book ->
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.Top) {
                Cover(book.title, book.author, book.cover, Modifier.width(96.dp))
                // The weight makes the text column take whatever width the fixed 96dp cover
                // leaves.
                Column(Modifier.padding(start = 16.dp).weight(1f)) {
                    Text(book.title, maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    if (book.author.isNotBlank()) {
                        Text(book.author, color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable { onDismiss(); onNavigate(Routes.books("author", book.author, book.author)) }.padding(vertical = 2.dp))
                    }
                    // A blank series is skipped like a null one; a null index leaves just the
                    // series name, otherwise " #" and the formatted index follow it.
                    book.series?.takeIf { s -> s.isNotBlank() }?.let { s ->
                        val label = s + (book.seriesIndex?.let { i -> " #" + fmtIndex(i) } ?: "")
                        Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.clickable { onDismiss(); onNavigate(Routes.books("series", book.series.orEmpty(), book.series.orEmpty())) }
                                .padding(vertical = 2.dp))
                    }
                    val format = book.format.uppercase()
                    val size = fmtSize(book.size)
                    val year = book.year?.toString()
                    // Progress is a fraction, so 0.426 becomes "43% read"; zero progress adds
                    // nothing.
                    val progress = if (book.progress > 0f) "${((book.progress * 100).roundToInt())}% read" else null
                    // listOfNotNull drops a missing year or progress, so no empty slot sits
                    // between the dot separators.
                    Text(listOfNotNull(format, size, year, progress).joinToString("  ·  "), modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Reading time only shows once at least a minute has been logged.
                    val totals = remember(book.md5) {
                        // Keying remember on md5 builds the query flow once per book instead of on
                        // every recomposition.
                        db.readLog().forBook(book.md5)
                    }.collectAsState(initial = null).value?.let {
                            // Totals under 60 seconds, such as 59, become null and hide the line;
                            // the null initial value also keeps it hidden until the first result
                            // arrives.
                            if (it.seconds >= 60) it else null
                        }
                    totals?.let { timeRead ->
                        val pagesRead = ReadingStats.pages(timeRead.words, timeRead.pages)
                        // The page estimate is appended only when it is above zero, so a book with
                        // time but no pages shows just the duration.
                        val line = "Read for " + Stats.duration(timeRead.seconds) +
                            if (pagesRead > 0) "  ·  about " + Stats.count(pagesRead, "page") else ""
                        Text(line, modifier = Modifier.padding(top = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The sheet closes first, then the caller opens the book.
                    Button(onClick = { onDismiss(); onOpen() }, modifier = Modifier.padding(top = 8.dp)) {
                        // A null path means no local copy, so the label says a download comes
                        // first.
                        Text(if (book.path != null) "Open" else "Download and open")
                    }
                }
            }

            // The category line shows where a book is shelved; a tap opens the category picker.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { pickCategory.value = true }
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null content description marks the icon as decorative for accessibility.
                Icon(Icons.Filled.Category, null, Modifier.size(20.dp))
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    // An empty or blank category path reads "Not sorted yet".
                    Text(text = Shelves.text(book.catPath).ifBlank { "Not sorted yet" }, style = MaterialTheme.typography.bodyMedium)
                    // Any source code other than the six listed, including 0, reads as still
                    // waiting for a lookup; the "tap to change" hint is added in every case.
                    val how = when (book.catSource) {
                        1 -> "Best guess"
                        2 -> "From Open Library"
                        3 -> "From Google Books"
                        4 -> "From Apple Books"
                        5 -> "Built in"
                        9 -> "Set by you"
                        else -> "Waiting for lookup"
                    } + "  ·  tap to change"
                    Text(how, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }

            // What you can do with this book - one pill each:
            PillFlow(Modifier.padding(top = 10.dp)) {
                // The pills get the collection, edit and delete flags, so they open the dialogs
                // below by setting those flags.
                PillFlowContent(book, scope, context, onDismiss, pickCollections, editDetails, confirmDelete)
            }

            // A blank description is skipped like a missing one.
            book.description?.takeIf { d -> d.isNotBlank() }?.let { desc ->
                Text(desc, modifier = Modifier.padding(top = 14.dp), style = MaterialTheme.typography.bodyMedium)
            }
            // Branch order matters: both a path and a Drive id must be tested before path alone. A
            // book with neither falls through to the Drive file name.
            val location = when {
                book.path != null && book.driveId != null -> "On this phone and in Google Drive"
                book.path != null -> book.path
                else -> "In Google Drive: ${book.fileName}"
            }
            Text(
                location,
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The dialogs sit inside the let so they can use the book, but outside the scrolling
        // column.
        if (pickCategory.value) {
            CategoryPicker(
                current = book.catPath,
                onDismiss = { pickCategory.value = false },
                onPick = { path ->
                    pickCategory.value = false
                    scope.launch { setCategoryAction(context, book, path) }
                }
            )
        }
        if (editDetails.value) {
            // These states are remembered only while the dialog is in composition, so each time it
            // opens they start again from the book's current values.
            val t = remember { mutableStateOf(book.title) }
            val a = remember { mutableStateOf(book.author) }
            val s = remember { mutableStateOf(book.series.orEmpty()) }
            // The index is kept as raw text; saveDetailsAction parses it.
            val idx = remember { mutableStateOf(book.seriesIndex?.let(::fmtIndex).orEmpty()) }
            // The save and cancel buttons receive the flag and the four text states, so closing
            // and saving are handled inside them.
            AlertDialog(
                onDismissRequest = { editDetails.value = false },
                confirmButton = { EditDetailsSaveButton(scope, context, book, editDetails, t, a, s, idx) },
                dismissButton = { EditDetailsCancelButton(editDetails) },
                title = { Text("Edit details") },
                text = { BookDetailFields(t, a, s, idx) }
            )
        }
        if (pickCollections.value) {
            // Starts empty, so boxes show unchecked until the stored ids load below.
            val chosen = remember { mutableStateOf(emptySet<String>()) }
            val newName = remember { mutableStateOf("") }
            // Load the collections this book is already in.
            LaunchedEffect(book.md5) {
                // Keyed on md5, so the stored memberships reload if a different book takes the
                // sheet while the dialog is open.
                loadCollections(db, book, chosen)
            }
            // There is no save step: each checkbox change is written right away, so the single
            // button only closes the dialog.
            AlertDialog(
                onDismissRequest = { pickCollections.value = false },
                confirmButton = { CancelPickCollectionsButton(pickCollections) },
                title = { Text("Collections") },
                text = {
                    Column {
                        collections.value.forEach { c ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = c.id in chosen.value,
                                    onCheckedChange = { on ->
                                        chosen.value = if (on) chosen.value + c.id else chosen.value - c.id
                                        scope.launch { setInCollectionAction(context, c, book, on) }
                                    }
                                )
                                Text(c.name)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(newName.value, { newName.value = it }, Modifier.weight(1f),
                                label = { Text("New collection") }, singleLine = true)
                            // The button is disabled for an empty or blank name. The field is
                            // cleared before the launch, so the button is disabled again straight
                            // after the tap.
                            TextButton(
                                enabled = newName.value.isNotBlank(),
                                onClick = {
                                    val name = newName.value.trim()
                                    newName.value = ""
                                    scope.launch { newCollectionAndAdd(context, name, book, chosen) }
                                }
                            ) { Text("Add") }
                        }
                    }
                }
            )
        }
        if (confirmDelete.value) {
            AlertDialog(
                onDismissRequest = { confirmDelete.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete.value = false
                        onDismiss()
                        scope.launch { if (!Actions.deleteFile(context, book.id)) Actions.toast(context, "Could not delete the file") }
                    }) { Text("Delete") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") }
                },
                title = { Text("Delete this book?") },
                text = { Text(book.title) }
            )
        }
    } ?: Box(Modifier.fillMaxWidth().height(120.dp))
}
