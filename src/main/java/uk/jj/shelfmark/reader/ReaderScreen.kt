/*
 * Builds the reading screen for ReaderActivity: an existing page View wrapped in Compose, with top
 * and bottom bars, a floating tools bar, a selection toolbar, a toast, one modal bottom sheet and
 * one alert dialog layered over it. Every composable reads and writes the shared mutable state
 * object activity.st. Controls open each other by setting its fields, such as sheet, dialog,
 * showTools, searchQuery and bars. Moving through the book and changing annotations go through
 * activity methods such as goTo, goToFraction, goToPage and deleteAnnotation. ReaderScreen is
 * the entry point and decides on each recomposition which overlays to draw, using colours taken
 * from the reader theme's strings through hex.
 */
package uk.jj.shelfmark.reader

import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FormatAlignJustify
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import uk.jj.shelfmark.data.Annotation
import uk.jj.shelfmark.data.HIGHLIGHT_COLORS
import uk.jj.shelfmark.ui.ShelfmarkTheme
import kotlin.math.roundToInt

/**
 * Draws one bookmark or highlight row. Tapping the row jumps to annotation.cfi through
 * activity.goTo and then closes any open sheet by setting sheet to Sheet.None. The trailing button
 * passes the annotation straight to activity.deleteAnnotation, with no confirmation at this level.
 */
@Composable
internal fun AnnotationRow(activity: ReaderActivity, annotation: Annotation) {
    // Finds the pair in HIGHLIGHT_COLORS whose first element equals the stored colour key and
    // takes its second element for Color(...). A key with no match gives null, which sends even a
    // highlight to the icon branch below.
    val color = HIGHLIGHT_COLORS.firstOrNull { it.first == annotation.color }?.second
    Row(
        Modifier.fillMaxWidth()
            .clickable { activity.goTo(annotation.cfi); activity.st.sheet = Sheet.None }
            .padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bookmarks, and highlights whose colour was not found, get the bookmark icon in the
        // primary colour. All other highlights get a 5 by 40 dp rounded bar in their own colour.
        if (annotation.kind == "bookmark" || color == null) {
            Icon(Icons.Default.Bookmark, null, Modifier.padding(end = 12.dp).size(20.dp), MaterialTheme.colorScheme.primary)
        } else {
            Box(
                Modifier.padding(end = 12.dp).width(5.dp).height(40.dp)
                    .clip(RoundedCornerShape(3.dp)).background(Color(color))
            )
        }
        // weight(1f) gives the text column all width left over by the marker and the delete
        // button, so long text is cut with an ellipsis instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            // Falls back to the chapter name when the annotation has no text, so a text-less entry
            // still shows a readable first line.
            Text(annotation.text.ifBlank { annotation.chapter }, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (annotation.note.isNotBlank()) {
                Text(
                    annotation.note,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // progress is scaled as a 0 to 1 fraction. For example, chapter "Ch 3" with progress
            // 0.427 gives "Ch 3  ·  43%". When the chapter is blank, substringAfter drops
            // everything up to and including the separator, leaving just "43%".
            Text(
                "${annotation.chapter}  ·  ${(annotation.progress * 100).roundToInt()}%"
                    .let { if (annotation.chapter.isBlank()) it.substringAfter("  ·  ") else it },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = { activity.deleteAnnotation(annotation) }) {
            Icon(Icons.Default.Delete, "Delete")
        }
    }
}

/**
 * Bottom bar with the location title, a label and overall line that opens a go-to-position dialog
 * when tapped, and a slider for seeking by fraction of the book. Two pieces of local state live
 * here: drag holds the slider value during a drag, and goto decides whether the dialog is shown.
 */
@Composable
internal fun BottomBar(activity: ReaderActivity) {
    val state = activity.st
    // Null means no drag is in progress, so the slider follows state.loc.fraction as reading moves
    // on.
    val drag = remember { mutableStateOf<Float?>(null) }
    val goto = remember { mutableStateOf(false) }
    // While the slider is dragged, it shows the dragged fraction instead of the current one.
    val frac = drag.value ?: state.loc.fraction
    Surface(tonalElevation = 3.dp, shadowElevation = 4.dp) {
        Column(Modifier.windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text(
                state.loc.chapter,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // The whole row is the tap target, so tapping either the label or the overall text
            // opens the dialog.
            Row(
                Modifier.fillMaxWidth().clickable { goto.value = true }.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight with fill = false lets the label shrink to the width it needs and
                // ellipsize, which keeps the overall text visible at the right edge.
                Text(
                    activity.pageLabel(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                )
                Text(
                    "${(state.loc.fraction * 100).roundToInt()}%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Seeking happens only on release. onValueChange just records the dragged value, and
            // onValueChangeFinished sends it to goToFraction and then clears drag so the thumb
            // goes back to following the reported location. If drag were not cleared, the thumb
            // would stay pinned to the last dragged value. The inactive track is made a little
            // more opaque in dark system mode.
            Slider(
                value = frac,
                onValueChange = { drag.value = it },
                onValueChangeFinished = { drag.value?.let(activity::goToFraction); drag.value = null },
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.onSurfaceVariant
                        .copy(alpha = if (isSystemInDarkTheme()) 0.45f else 0.3f),
                ),
            )
        }
    }

    // The input text is remembered inside this branch, so it is dropped when the dialog closes and
    // starts empty each time the dialog opens.
    if (goto.value) {
        val input = remember { mutableStateOf("") }
        // The placeholder shows the valid range, 1 to the page count. Go parses the text with
        // toIntOrNull: empty or non-numeric input simply closes the dialog, and any parsed integer
        // less one is passed to goToPage. Cancel and dismissing both close the dialog without
        // moving.
        AlertDialog(
            onDismissRequest = { goto.value = false },
            title = { Text("Go to location") },
            text = {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    singleLine = true,
                    placeholder = { Text("1–${if (state.fixed) state.loc.sections else state.loc.locTotal}") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                )
            },
            confirmButton = {
                TextButton(onClick = { input.value.toIntOrNull()?.let { activity.goToPage(it - 1) }; goto.value = false }) { Text("Go") }
            },
            dismissButton = { TextButton(onClick = { goto.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Circular 30 dp colour swatch. When selected, a 3 dp ring in onSurface is drawn around it. The
 * clip comes before clickable, so the touch ripple stays inside the circle.
 */
@Composable
internal fun ColorDot(color: Color, selected: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.padding(horizontal = 5.dp).size(30.dp)
            .clip(CircleShape).background(color)
            .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
            .clickable(onClick = onClick)
    )
}

/**
 * Three-tab sheet for table of contents, bookmarks and highlights. Annotations are split on every
 * recomposition: kind "bookmark" goes to bookmarks, and any other kind counts as a highlight. Both
 * lists are sorted by ascending progress so rows follow reading order. The tab index is remembered
 * only while the sheet is composed, so it starts on Contents each time the sheet opens.
 */
@Composable
internal fun ContentsSheet(activity: ReaderActivity) {
    val state = activity.st
    var tab by remember { mutableIntStateOf(0) }
    val bookmarks = state.annotations.filter { it.kind == "bookmark" }.sortedBy { it.progress }
    val highlights = state.annotations.filter { it.kind != "bookmark" }.sortedBy { it.progress }

    // The minimum height stops the sheet from shrinking to a sliver when the chosen tab only shows
    // a short empty message.
    Column(Modifier.fillMaxWidth().heightIn(min = 320.dp)) {
        TabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("Contents") })
            Tab(tab == 1, { tab = 1 }, text = { Text("Bookmarks (${bookmarks.size})") })
            Tab(tab == 2, { tab = 2 }, text = { Text("Highlights (${highlights.size})") })
        }
        when (tab) {
            0 -> if (state.toc.isEmpty()) {
                Empty("This book has no table of contents.")
            } else {
                LazyColumn(Modifier.padding(bottom = 24.dp)) {
                    // Indentation grows 16 dp per level: level 0 starts at 16 dp and level 2 at 48
                    // dp. Tapping an entry goes to its href and closes the sheet.
                    items(state.toc) { item ->
                        Text(
                            item.label,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { item.href?.let(activity::goTo); state.sheet = Sheet.None }
                                .padding(start = (16 + item.depth * 16).dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                        )
                    }
                }
            }
            1 -> if (bookmarks.isEmpty()) {
                Empty("No bookmarks yet. Tap the bookmark icon while reading to add one.")
            } else {
                LazyColumn(Modifier.padding(bottom = 24.dp)) {
                    // Keying rows by annotation id lets LazyColumn keep each row's identity when a
                    // deletion shifts the items after it.
                    items(bookmarks, key = { it.id }) { AnnotationRow(activity, it) }
                }
            }
            else -> if (highlights.isEmpty()) {
                Empty("No highlights yet. Press and hold on text to highlight or add a note.")
            } else {
                LazyColumn(Modifier.padding(bottom = 24.dp)) {
                    items(highlights, key = { it.id }) { AnnotationRow(activity, it) }
                }
            }
        }
    }
}

/**
 * Full-width, padded placeholder text in the muted colour, shown when a tab has nothing to list.
 */
@Composable
private fun Empty(message: String) {
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Root composable. Children of the outer Box drawn later appear on top, so the stacking order from
 * bottom to top is: page, tools bar, selection toolbar, top bar, bottom bar, toast, sheet and
 * dialog. Which overlays appear is driven entirely by fields of activity.st.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(activity: ReaderActivity, page: View) {
    val state = activity.st
    val prefs = activity.prefs
    // Collecting prefs.version subscribes this composable to it, so a new value triggers
    // recomposition. The value is passed on to AppearanceSheet as revision.
    val revision by prefs.version.collectAsState()
    val reader = state.theme

    // Chrome follows the reader's theme rather than the system's.
    val ink = hex(reader.fg)
    // hex uses android.graphics.Color.parseColor, so reader.fg and reader.bg must be colour
    // strings that method accepts, such as "#RRGGBB".
    val paper = hex(reader.bg)
    // Passing reader.dark makes the Material colours of bars, sheets and dialogs follow the
    // reading theme's light or dark setting.
    ShelfmarkTheme(reader.dark) {
    Box(Modifier.fillMaxSize()) {
        // The background is applied before the status-bar inset padding, so the paper colour also
        // fills behind the status bar while the page itself starts below it. A faint border uses
        // the ink colour at 15% alpha.
        Box(
            Modifier.fillMaxSize()
                .background(paper)
                .windowInsetsPadding(WindowInsets.statusBars)
                .border(0.5.dp, ink.copy(alpha = 0.15f))
        ) {
            // The factory hands over the page View that the activity passed in rather than
            // creating one, so the activity keeps a direct reference to the view it draws into.
            AndroidView(factory = { page }, modifier = Modifier.fillMaxSize())
        }
        ReaderPageLayers(activity)

        if (state.error != null) ReaderError(activity)

        ReaderTools(activity)
        ReaderPopups(activity)

        // The top bar and, during auto-scroll, its control bar fade in and out together as one
        // column pinned to the top.
        AnimatedVisibility(state.bars && state.selection == null, enter = fadeIn(), exit = fadeOut()) {
            Column(Modifier.align(Alignment.TopCenter)) {
                TopBar(activity)
                if (state.auto) AutoScrollBar(activity)
            }
        }
        // Uses the same condition as the top bar but sits in its own AnimatedVisibility so it can
        // be aligned to the bottom edge of the Box.
        AnimatedVisibility(state.bars && state.selection == null, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.align(Alignment.BottomCenter)){
            BottomBar(activity)
        }
        // While reading aloud its controls float at the bottom, lifted clear of the bottom bar.
        if (state.tts) ToolBar(Modifier.align(Alignment.BottomCenter).padding(bottom = if (state.bars) 110.dp else 0.dp)) {
            PlaybackToolbar(activity, state, prefs, prefs.version.collectAsState())
        }
        ReaderSheets(activity, prefs, revision, reader)
        

    }
    }
}

/**
 * Compact tool button with a 22 dp icon over a 10 sp label. The clip comes before clickable, so
 * the ripple follows the 10 dp rounded corners.
 */
@Composable
internal fun Tool(vector: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(vector, label, Modifier.size(22.dp))
        Text(label, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Floating rounded bar: an optional header line above a horizontally
 * scrolling row of tools.
 */
@Composable
internal fun ToolBar(modifier: Modifier, header: String? = null, content: @Composable RowScope.() -> Unit) =
    Surface(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 10.dp, vertical = 14.dp),
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column {
            // The optional header is capped at 4 lines and 420 dp wide, so a long header cannot
            // stretch the bar across a wide screen.
            if (header != null) Text(
                header, Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp).widthIn(max = 420.dp),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            // The row scrolls sideways, so a long set of tools stays reachable on narrow screens
            // instead of being cut off.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { content() }
        }
    }

/**
 * Top bar: back finishes the activity, Search opens the Search sheet, Contents the Contents
 * sheet, and the bookmark icon is filled when currentBookmark() finds one and calls toggleBookmark when
 * tapped. More opens a dropdown whose open state is local to this bar.
 */
@Composable
internal fun TopBar(activity: ReaderActivity) {
    val state = activity.st
    val more = remember { mutableStateOf(false) }
    Surface(tonalElevation = 3.dp, shadowElevation = 4.dp) {
        Row(Modifier.windowInsetsPadding(WindowInsets.statusBars), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = activity::finish) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Column(Modifier.weight(1f)) {
                // Falls back to a fixed app title when the book's title is blank.
                Text(
                    state.book?.title.orEmpty().ifBlank { "Shelfmark" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            IconButton(onClick = { state.sheet = Sheet.Search }) { Icon(Icons.Default.Search, "Find in book") }
            IconButton(onClick = { state.sheet = Sheet.Contents }) { Icon(Icons.AutoMirrored.Filled.FormatListBulleted, "Contents") }
            IconButton(onClick = { activity.toggleBookmark() }) {
                Icon(
                    if (activity.currentBookmark() != null) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                    "Bookmark this page",
                )
            }
            IconButton(onClick = { more.value = true }) { Icon(Icons.Default.MoreVert, "More") }
        }
        // Each item closes the menu first and then acts. Reading tools shows the floating tools
        // bar. Voice settings opens the read-aloud sheet, Colours & export the More sheet, and About
        // this book an information dialog. Text only toggles the publisher's style.
        DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }, containerColor = MaterialTheme.colorScheme.surface) {
            DropdownMenuItem(
                text = { Text("Reading tools") },
                leadingIcon = { Icon(Icons.Default.Tune, null) },
                onClick = { more.value = false; state.showTools = true },
            )
            // The icon shows Stop while auto-scroll runs and PlayArrow otherwise. Chrome is hidden
            // before the toggle in both cases.
            DropdownMenuItem(
                text = { Text("Auto-scroll") },
                leadingIcon = { Icon(if (state.auto) Icons.Default.Stop else Icons.Default.PlayArrow, null) },
                onClick = { more.value = false; activity.setBars(false); if (state.auto) activity.stopAuto() else activity.startAuto() },
            )
            DropdownMenuItem(
                text = { Text("Voice settings") },
                leadingIcon = { Icon(Icons.Default.RecordVoiceOver, null) },
                onClick = { more.value = false; state.sheet = Sheet.Voice },
            )
            DropdownMenuItem(
                text = { Text("Colours & export") },
                leadingIcon = { Icon(Icons.Default.ColorLens, null) },
                onClick = { more.value = false; state.sheet = Sheet.More },
            )
            DropdownMenuItem(
                text = { Text("Text only") },
                leadingIcon = { Icon(Icons.Default.TextFields, null) },
                onClick = { more.value = false; activity.setPublisherStyle(state.book?.publisherStyle != true) },
            )
            DropdownMenuItem(
                text = { Text("About this book") },
                leadingIcon = { Icon(Icons.Default.Info, null) },
                onClick = { more.value = false; state.dialog = state.book?.let { aboutDialog(it) } },
            )
        }
    }
}

/**
 * Parses strings such as "#RRGGBB" or "#AARRGGBB" through Android's parseColor, which throws
 * IllegalArgumentException for a string it cannot read. Nothing here catches that exception.
 */
fun hex(color: String): Color = Color(android.graphics.Color.parseColor(color))
