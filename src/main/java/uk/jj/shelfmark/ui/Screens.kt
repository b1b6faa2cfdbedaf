/*
 * Compose screens for a book library: a home screen, a filterable book list and a drill-down
 * category browser, plus the small pieces they share. Each screen reads its data from DAO flows
 * collected as state. The PDF preference is read again whenever Prefs.version changes, and the
 * flows are keyed on it, so changing that setting rebuilds the queries. Picking a book stores its
 * id (or its lite row) in a nullable state, and a non-null value draws BookDetailsSheet over the
 * screen. The library tab's filter and chip counts live in LibraryChips, so they carry over
 * between visits to that tab.
 */
package uk.jj.shelfmark.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.BookLite
import uk.jj.shelfmark.data.ChipCounts
import uk.jj.shelfmark.data.NameCount
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReadingLog
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.lookup.BookFilter
import uk.jj.shelfmark.lookup.Filters
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.lookup.Shelves
import uk.jj.shelfmark.lookup.SortProgress
import uk.jj.shelfmark.scan.Scanner

/**
 * Lets rememberSaveable keep a BookFilter by turning it into a list of strings with save() and
 * rebuilding it with BookFilter.restore; only the book list's own, non-shared filter uses it.
 */
private val FilterSaver = listSaver<BookFilter, String>(
    save = { it.save() },
    restore = { BookFilter.restore(it) },
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Top(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The title is cut to one line with an ellipsis. The back arrow appears only when onBack is
    // non-null, and the caller's actions fill the bar's trailing row.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
        },
        actions = actions,
    )
}

/** Picks any number of files and adds them to the library. */
@Composable
fun AddBooksButton() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled picker returns an empty list, which is ignored. Chosen files go to
    // Scanner.addFiles in a coroutine from the composition's scope, and that scope is cancelled
    // when the button leaves the composition.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) scope.launch { Scanner.addFiles(context, uris) }
    }
    IconButton(onClick = { picker.launch(arrayOf("*/*")) }) {
        Icon(Icons.Filled.Add, "Add books")
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp),
        style = MaterialTheme.typography.titleSmall)
}

@Composable
internal fun Shelf(label: String, books: List<Book>,
                  open: (Book) -> Unit, onLong: (Book) -> Unit) {
    Column {
        SectionTitle(label)
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp)) {
            // Keying tiles by book id keeps each tile's state with its book when the row reorders.
            // A tap calls open and a long press calls onLong, both with the full Book rather than
            // the lite copy the tile draws.
            items(books, key = { it.id }) { book ->
                BookTile(book.lite(), Modifier.width(112.dp), false, { open(book) }, { onLong(book) })
            }
        }
    }
}

@Composable
internal fun GoalCard(prefs: Prefs, version: Int, finished: Int, onOpen: () -> Unit) {
    // Today's minutes come from integer division of seconds, so 119 seconds shows as 1. The target
    // is raised to at least 1, which keeps the progress division finite when the goal is 0.
    val context = LocalContext.current
    // Bumped on every resume so today's minutes and the streak are read again.
    var tick by remember { mutableIntStateOf(0) }
    // Runs on every resume. The empty onPauseOrDispose block is required by the effect's API.
    LifecycleResumeEffect(Unit) {
        tick++
        onPauseOrDispose { }
    }
    val today = remember(tick, version) { ReadingLog.secondsToday(context) / 60 }
    val streak = remember(version, tick) { ReadingLog.streak(context) }
    val target = prefs.goalMinutes.coerceAtLeast(1)
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable(onClickLabel = "Open reading stats", onClick = onOpen),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The fraction is clamped, so 45 minutes against a 30-minute goal (1.5) draws a
                // full ring.
                CircularProgressIndicator(
                    progress = { (today.toFloat() / target).coerceIn(0f, 1f) },
                    modifier = Modifier.size(46.dp),
                    strokeWidth = 4.dp,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
                // Once the goal is met, a check mark replaces the minute number inside the ring.
                if (today >= target) Icon(
                    Icons.Filled.Check, null, Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                else Text("$today", style = MaterialTheme.typography.labelLarge)
            }
            Column(Modifier.padding(start = 14.dp).weight(1f)) {
                Text(
                    if (today >= target) "Today's reading goal reached  ·  $today min"
                    else "$today of $target minutes read today",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    (when (streak) {
                        0 -> "No days in a row yet"
                        1 -> "1 day in a row"
                        else -> "$streak days in a row"
                    }) + "  ·  $finished book${if (finished == 1) "" else "s"} " +
                        "finished this year",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(Icons.Filled.KeyboardArrowRight, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun HomeScreen(go: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefs.version ticks on preference changes. Reading showPdfs under that key picks up the new
    // value, and every flow keyed on pdfs is then rebuilt.
    val dao = remember { AppDb.get(context).books() }
    val prefs = remember { Prefs.get(context) }
    val version by prefs.version.collectAsState()
    val pdfs = remember(version) { prefs.showPdfs }
    val reading = remember(pdfs) { dao.readingNow(pdfs) }.collectAsState(emptyList())
    val recent = remember(pdfs) { dao.recentlyAdded(pdfs) }.collectAsState(emptyList())
    val series = remember(pdfs) {
        // conflate drops rows the collector has not caught up with. distinctBy keeps the first row
        // of each series, so each series shows one book.
        dao.seriesBeingRead(pdfs).conflate().map { rows -> rows.distinctBy { it.series } }
            .map { rows -> rows.map { it.lite() } }
    }.collectAsState(emptyList())
    // The type is Int? with a null start, so "no answer yet" differs from an empty library.
    val count = remember(pdfs) { dao.count(pdfs) }.collectAsState<Int, Int?>(null)
    val pending by remember { dao.pendingCount().conflate() }.collectAsState(0)
    val firstPass by remember(pdfs) { dao.firstPassCount(pdfs).conflate() }.collectAsState(0)
    val second by remember(pdfs) { dao.secondCount(pdfs).conflate() }.collectAsState(0)
    // Midnight on 1 January in the device's time zone, computed once per composition of this
    // screen and used as the cut-off for books finished this year.
    val yearStart = remember {
        Calendar.getInstance().apply {
            set(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    val finished = remember { dao.finishedSince(yearStart) }.collectAsState(0)
    val cats by remember(pdfs) { dao.categoryCounts(pdfs).conflate() }.collectAsState(emptyList())
    val scan by Scanner.state.collectAsState()
    val drive by DriveLibrary.state.collectAsState()
    var allFiles by remember {
        // A context that is not MainActivity counts as having access.
        mutableStateOf((context as? MainActivity)?.hasAllFiles() ?: true)
    }
    // Holds the id of the book whose details sheet is open; null means no sheet.
    val selected = remember { mutableStateOf<Long?>(null) }
    // Start a scan as soon as all-files access has just been granted.
    LifecycleResumeEffect(Unit) {
        // A scan starts only when access goes from missing to granted between resumes, for example
        // after the user returns from the system settings. If access was already there on the
        // first resume, had is already true, so no scan starts.
        val had = allFiles
        allFiles = (context as? MainActivity)?.hasAllFiles() ?: true
        if (allFiles && !had) Scanner.start(context)
        onPauseOrDispose { }
    }
    Scaffold(topBar = { Top("Shelfmark") { AddBooksButton() } }) { pad ->
        LazyColumn(Modifier.padding(pad)) {
            if (!allFiles) item { HomeCardItem(context).invoke(this) }
            // The book read last leads as the continue-reading card; the in-progress shelf holds the rest.
            reading.value.firstOrNull()?.let { book -> item { BookItem(context, scope, book).invoke(this) } }
            item { GoalItem(prefs, go, prefs.version.collectAsState(), finished).invoke(this) }
            if (reading.value.size > 1) item { HomeInProgressItem(context, scope, reading, selected) }
            if (series.value.isNotEmpty()) item { HomeNextInSeries(series, context, scope, selected) }
            if (recent.value.isNotEmpty()) item { HomeRecentlyAddedItem(context, scope, recent, selected) }
            if (scan.running) item { StatusItem("Looking for books: ${scan.found} found, ${scan.added} new").invoke(this) }
            // The sorting line stays up while either look-up pass still has books to process.
            if (firstPass + second > 0) item { StatusItem(SortProgress.line(firstPass, second)).invoke(this) }
            if (drive.running) item { StatusItem(drive.message.ifBlank { "Reading your Drive library" }).invoke(this) }
            // The count is null until the first answer, so an empty library is not announced early.
            item { if (count.value == 0) NoBooksYet() else if (count.value != null) HomeStatsLine(count, finished) }
            if (cats.isNotEmpty()) item { SectionTitle("Categories") }
            // Rows are keyed by category name. The route carries the raw name as its argument and
            // the British spelling as its title.
            items(cats, key = { it.name }) { cat ->
                CategoryRow(Shelves.british(cat.name), cat.n) { go(Routes.books("cat", cat.name, Shelves.british(cat.name))) }
            }
        }
    }
    // The sheet is drawn after the Scaffold, so it sits above the whole screen.
    selected.value?.let { id ->
        BookDetailsSheet(id, { selected.value = null }, { Actions.open(context, scope, id) }, go)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookListScreen(kind: String, arg: String, title: String, go: (String) -> Unit,
                   top: Boolean, onBack: (() -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs.get(context) }
    val version by prefs.version.collectAsState()
    val dao = remember { AppDb.get(context).books() }
    val search = rememberSaveable { mutableStateOf("") }
    val query by search
    // The list's own filter survives configuration changes through FilterSaver. On the library tab
    // it is ignored in favour of the shared LibraryChips.filter.
    var ownFilter by rememberSaveable(stateSaver = FilterSaver) { mutableStateOf(BookFilter.NONE) }
    // The library tab shares its filter across visits.
    val filter = if (top) LibraryChips.filter else ownFilter
    val setFilter: (BookFilter) -> Unit = {
        if (top) LibraryChips.filter = it else ownFilter = it
    }
    val since = remember { Actions.recentSince() }
    val sortMenu = remember { mutableStateOf(false) }
    // Reading the version makes these follow changes to the preferences.
    val sort = if (version >= 0) prefs.sort else "recent"
    val grid = if (version >= 0) prefs.gridView else true
    // Series lists are always in series order. Author lists swap the default "recent" sort for
    // "author" order, while any other sort applies as chosen, so author plus "title" gives
    // "title".
    val order = when {
        kind == "series" -> "series"
        kind == "author" && sort == "recent" -> "author"
        else -> sort
    }
    val pdfs = if (version >= 0) prefs.showPdfs else true
    // Other spellings of the author's name; null until they are known.
    val spellings by produceState<List<String>?>(
        if (kind == "author") null else emptyList(), kind, arg, pdfs
    ) {
        if (kind == "author")
            value = withContext(Dispatchers.Default) { bookListSpellingsLookup(dao, pdfs, arg) }
    }
    // While spellings is still null, this yields flowOf(null), so the list stays in its loading
    // state. It does not query without the name variants.
    val books by remember(query, kind, arg, order, filter, pdfs, spellings) {
        val names = spellings
        if (names == null) flowOf(null)
        else dao.lite(Actions.query(kind, arg, query, order, filter, pdfs, since,
            names.takeIf { it.isNotEmpty() })).conflate()
    }.collectAsState(null)
    val details = remember { mutableStateOf<BookLite?>(null) }
    // Chip counts are throttled by steady to one update per 1.5 s. They start from the values
    // cached in LibraryChips, so chips keep their last numbers instead of dropping to empty when
    // the screen opens again.
    val cats by remember(top, pdfs) {
        if (top) dao.categoryCounts(pdfs).steady() else flowOf(emptyList())
    }.collectAsState(if (top) LibraryChips.cats else emptyList())
    val have by remember(pdfs) { dao.chipCounts(pdfs, since).steady() }
        .collectAsState(LibraryChips.have)
    // Written back during composition, so the next visit starts from these values.
    if (top) LibraryChips.cats = cats
    LibraryChips.have = have
    val unsorted = kind == "cat" && arg == "Unsorted"
    // The -1 start tells "not yet known" apart from zero. Lists other than Unsorted get a constant
    // 0.
    val firstPass by remember(unsorted, pdfs) {
        if (unsorted) dao.firstPassCount(pdfs).conflate() else flowOf(0)
    }.collectAsState(-1)
    val checking by remember(unsorted, pdfs) {
        if (unsorted) dao.unsortedChecking(pdfs).conflate() else flowOf(0)
    }.collectAsState(-1)
    val status by LookupWorker.status.collectAsState()
    if (unsorted) {
        // Keyed on the boolean, so the effect restarts only when the count crosses zero, and it
        // starts the worker each time the count turns positive.
        LaunchedEffect(checking > 0) {
            if (checking > 0) LookupWorker.start(context)
        }
    }
    // Series position numbers are queried only for series lists.
    val seriesIdx by remember(kind, arg, pdfs) {
        if (kind == "series") dao.seriesIndexes(arg, pdfs).conflate() else flowOf(emptyList())
    }.collectAsState(emptyList())
    // The pieces below read these values as State.
    val passState = rememberUpdatedState(firstPass)
    val checkState = rememberUpdatedState(checking)
    Scaffold(topBar = {
        Top(title, onBack) {
            BookListTopRowContent(top, unsorted, scope, context, pdfs, prefs, grid, kind, passState, checkState, sortMenu, sort)
        }
    }) { pad ->
        BookListScreenContent(pad, search, kind, filter, setFilter, top, unsorted, context, grid, scope,
            rememberUpdatedState(cats), rememberUpdatedState(have), rememberUpdatedState(seriesIdx), passState, checkState,
            rememberUpdatedState(status), rememberUpdatedState(books), details)
    }
    details.value?.let { book ->
        BookDetailsSheet(book.id, { details.value = null }, { Actions.open(context, scope, book.id) }, go)
    }
}

@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) {
    // Each chip row scrolls horizontally with its own remembered scroll position.
    PillRow(Modifier.horizontalScroll(rememberScrollState())
        .padding(horizontal = 16.dp), content)
}

@Composable
internal fun Chip(on: Boolean, label: String, n: Int? = null, onClick: () -> Unit) {
    // When a count is given, it follows the label, formatted by Filters.count. It takes the chip's
    // content colour when selected and a muted colour otherwise.
    FilterChip(selected = on, onClick = onClick, label = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, maxLines = 1)
            if (n != null)
                Text(Filters.count(n), Modifier.padding(start = 6.dp),
                    color = if (on) LocalContentColor.current
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    })
}

/** Genre chips, shown only when there is something to pick, above the
 *  remaining filter chips. */
@Composable
fun FilterRows(kind: String, filter: BookFilter, set: (BookFilter) -> Unit,
               catCounts: List<NameCount>, c: ChipCounts?) {
    // Genre suggestions are recomputed when the selected group or genre changes, not only when the
    // counts do.
    val counts = remember(catCounts) { catCounts.map { it.name to it.n } }
    val groups = remember(counts) { Filters.groupCounts(counts) }
    val genres = remember(counts, filter.group, filter.genre) {
        Filters.topGenres(counts, filter.group, filter.genre)
    }
    // The group row stays visible while a group or genre is selected, even if every group count
    // falls to zero, so the selection can still be cleared. The same flag goes to FilterCounts.
    val any = groups.values.any { it > 0 } ||
        filter.group.isNotEmpty() || filter.genre.isNotEmpty()
    Column(Modifier.padding(vertical = 1.dp)) {
        if (any) ChipRow {
            LibraryChips.FilterChipsGroups(filter, set, groups, genres)
        }
        ChipRow { LibraryChips.FilterCounts(any, filter, set, c, kind) }
    }
}

@Composable
fun CategoriesScreen(prefix: String, go: (String) -> Unit, onBack: (() -> Unit)?) {
    val context = LocalContext.current
    val dao = remember { AppDb.get(context).books() }
    val prefs = remember { Prefs.get(context) }
    val version by prefs.version.collectAsState()
    val pdfs = remember(version) { prefs.showPdfs }
    // counts stays null until the first query answer; all treats that as empty.
    val counts by remember(pdfs) { dao.categoryCounts(pdfs).conflate() }.collectAsState(null)
    val all = counts ?: emptyList()
    val listState = rememberLazyListState()
    val pending by remember { dao.pendingCount().conflate() }.collectAsState(0)
    val firstPass by remember(pdfs) { dao.firstPassCount(pdfs).conflate() }.collectAsState(0)
    val second by remember(pdfs) { dao.secondCount(pdfs).conflate() }.collectAsState(0)
    val status by LookupWorker.status.collectAsState()
    // Keyed on the boolean, so the look-up worker is started each time pending books appear, not
    // on every change in their number.
    LaunchedEffect(pending > 0) {
        if (pending > 0) LookupWorker.start(context)
    }
    // The prefix is the " / "-joined path of the current level. "A / B" gives ["A", "B"], and an
    // empty prefix means the top level.
    val at = remember(prefix) {
        if (prefix.isEmpty()) emptyList() else prefix.split(" / ")
    }
    val paths = remember(all) { all.map { Shelves.shown(it.name) to it.n } }
    // Children of the current level: book count and whether they go deeper.
    val entries = remember(paths, at) {
        val map = LinkedHashMap<String, IntArray>()
        for ((path, n) in paths) {
            if (path.size > at.size && path.subList(0, at.size) == at) {
                val entry = map.getOrPut(path[at.size]) { IntArray(2) }
                entry[0] += n
                if (path.size > at.size + 1) entry[1] = 1
            }
        }
        // Top-level keys follow Shelves.GROUPS, then "", "Unsorted" and "Documents". Unknown keys
        // get GROUPS.size, the same rank as "". The stable sort leaves those ties in their query
        // order.
        if (at.isEmpty()) {
            val order = Shelves.GROUPS + listOf("", "Unsorted", "Documents")
            map.entries.sortedBy {
                order.indexOf(it.key).let { i -> if (i < 0) Shelves.GROUPS.size else i }
            }
        } else {
            // Deeper levels are sorted alphabetically by their British label, lower-cased with the
            // root locale so the order does not depend on the device language.
            map.entries.sortedBy { Shelves.british(it.key).lowercase(Locale.ROOT) }
        }
    }
    // Unlike the entries, the total includes books filed exactly at this level, not only in its
    // children.
    val total = paths
        .filter { it.first.size >= at.size && it.first.subList(0, at.size) == at }
        .sumOf { it.second }
    val path = at.joinToString(" / ") { Shelves.british(it) }
    Scaffold(topBar = {
        Top(if (at.isEmpty()) "Categories" else Shelves.british(at.last()), onBack)
    }) { pad ->
        // The look-up counts and status show above the top level while books wait to be sorted.
        CategoriesScreenContent(listState, at, path, total, go, prefix, rememberUpdatedState(firstPass), rememberUpdatedState(second),
            rememberUpdatedState(status), context, entries, rememberUpdatedState(counts))(pad)
    }
}

@Composable
internal fun CategoryRow(name: String, n: Int, more: Boolean = false, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The name takes the remaining width and is cut with an ellipsis, so the count and chevron
        // always stay visible.
        Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$n", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        if (more)
            Icon(Icons.Filled.ChevronRight, null, Modifier.padding(start = 6.dp).size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Passes on at most one value per [ms], keeping only the latest. */
private fun <T> Flow<T>.steady(ms: Long = 1500L): Flow<T> =
    conflate().transform {
        // conflate keeps only the newest value while the delay runs. Values arriving at 0, 200 and
        // 900 ms pass on the first at 0 ms and the last at about 1500 ms, and the one at 200 ms is
        // dropped.
        emit(it)
        delay(ms)
    }
