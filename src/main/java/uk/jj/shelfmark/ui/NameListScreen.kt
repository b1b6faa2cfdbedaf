package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.SeriesRow
import uk.jj.shelfmark.lookup.AuthorTools
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.Person
import uk.jj.shelfmark.lookup.SeriesTools

/** Every author, each spelling of a name folded into one row; a row opens that author's books. */
@Composable
fun AuthorsScreen(go: (String) -> Unit, onBack: () -> Unit) = NameListScreen("Authors", "author", go, onBack)

/** Every series with its reading progress; a row opens the series' books in series order. */
@Composable
fun SeriesScreen(go: (String) -> Unit, onBack: () -> Unit) = NameListScreen("Series", "series", go, onBack)

/**
 * A searchable list of the library's series ([kind] "series") or authors ([kind] "author"), with a
 * letter strip beside a long list while nothing is searched.
 */
@Composable
fun NameListScreen(title: String, kind: String, go: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val dao = remember { AppDb.get(context).books() }
    val prefs = remember { Prefs.get(context) }
    val version by prefs.version.collectAsState()
    val pdfs = remember(version) { prefs.showPdfs }
    var search by rememberSaveable { mutableStateOf("") }
    val state = rememberLazyListState()
    val open = remember(kind, go) {
        NameListOpenAction(if (kind == "series") 0 else 1, kind) { go(it as String) }
    }
    Scaffold(topBar = { Top(title, onBack) }) { pad ->
        Column(Modifier.padding(pad)) {
            SearchBox(search, { search = it }, if (kind == "series") "Search series or author" else "Search authors",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            if (kind == "series") {
                val rows by remember(pdfs) { dao.seriesRows(pdfs) }.collectAsState(null)
                // Where series names come from, as Categories shows its status line.
                val waiting by remember(pdfs) { dao.seriesPendingCount(pdfs) }.collectAsState(0)
                remember(version, waiting) { LookupWorker.seriesLine(context, waiting) }?.let {
                    Text(it, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary)
                }
                rows?.let { all ->
                    SeriesList(SeriesTools.listed(all, search), state, search.isBlank(), empty = "No series here.") { open(it) }
                }
            } else {
                // Folding the spellings reads every author string, so it runs off the main thread.
                val people by remember(pdfs) {
                    dao.authorRaws(pdfs).map { AuthorTools.people(it) }.flowOn(Dispatchers.Default)
                }.collectAsState(null)
                people?.let { all ->
                    AuthorList(AuthorTools.listed(all, search), state, search.isBlank(), empty = "No authors here.") { open(it) }
                }
            }
        }
    }
}

/** Where a row of [NameListScreen] goes: the book list of its kind, named after the row. */
internal object NameListRoutes {
    fun seriesBooks(go: (Any?) -> Any?, kind: String, row: SeriesRow) = go(Routes.books(kind, row.name, row.name))

    fun authorBooks(go: (Any?) -> Any?, kind: String, p: Person) = go(Routes.books(kind, p.name, p.name))
}
