/*
 * Lists every annotation with its book, narrowed by a search text and a kind, and can save that
 * narrowed list as a text file. The database flow feeds NotesScreen, which runs notesShown on each
 * recomposition with the saved search and kind. The same result goes both to NotesScreenContent
 * and to the export. Search and kind are MutableState objects kept with rememberSaveable, so they
 * survive rotation and can be changed from the content, for example by notesKindPills.
 */
package uk.jj.shelfmark.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.AnnotationWithBook
import uk.jj.shelfmark.data.AppDb

/** Highlights, notes and bookmarks of every book, with a search, a kind filter and a text export. */
@Composable
fun NotesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { AppDb.get(context) }
    // The flow is remembered so recomposition keeps one collection. It starts as an empty list,
    // which also keeps Export disabled until rows arrive.
    val all by remember { db.annotations().hub() }.collectAsState(emptyList())
    val search = rememberSaveable { mutableStateOf("") }
    val kind = rememberSaveable { mutableStateOf("all") }
    val shown = notesShown(all, search.value, kind.value)
    // A null uri means the picker was cancelled and nothing is written; otherwise the file is
    // written on the IO dispatcher, off the main thread.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { NotesExportWriter(context, shown, uri).write() }
    }
    Scaffold(topBar = {
        Top("Notes", onBack) {
            IconButton({ export.launch("shelfmark-notes.txt") }, enabled = shown.isNotEmpty()) { Icon(Icons.Default.Download, "Export") }
        }
    }) { pad -> NotesScreenContent(pad, shown, scope, context, search, kind, db) }
}

/**
 * The keys must match the cases in notesShown: "all" and "note" are handled specially, and any
 * other key is compared with the annotation's kind.
 */
private val NOTE_KINDS = listOf("all" to "All", "highlight" to "Highlights", "note" to "Notes", "bookmark" to "Bookmarks")

@Composable
internal fun RowScope.notesKindPills(kind: MutableState<String>) =
    NOTE_KINDS.forEach { (k, label) -> FilterChip(kind.value == k, { kind.value = k }, { Text(label) }) }

/**
 * The entries of [kind] ("all", "highlight", "note": any with a note, "bookmark") whose text, note,
 * chapter, book title or author holds [search], ignoring case.
 */
internal fun notesShown(all: List<AnnotationWithBook>, search: String, kind: String): List<AnnotationWithBook> {
    // Trimmed so that a search of only spaces counts as empty and keeps every entry of the chosen
    // kind.
    val q = search.trim()
    return all.filter { ab ->
        val a = ab.a
        // "note" also accepts any other kind that carries a non-blank note, so a highlight with a
        // note shows under both Highlights and Notes.
        val ofKind = when (kind) {
            "note" -> a.kind == "note" || a.note.isNotBlank()
            "all" -> true
            else -> a.kind == kind
        }
        // Null fields are dropped before matching; for example, the search "storm" keeps an entry
        // whose chapter is "The Storm".
        ofKind && (q.isEmpty() || listOfNotNull(a.text, a.note, a.chapter, ab.title, ab.author).any { it.contains(q, true) })
    }
}
