/*
 * The reader's option sheets and the overlays ReaderScreen draws over the page: the Appearance
 * (Sheet.Settings) and More (Sheet.More) sheets built from FontPillRow and the MoreSheet* groups,
 * the colour editor (ColorEditorContent), the note editor (NoteEditorContent, SaveNoteButton,
 * CancelNoteButton), the selection and annotation toolbars, the auto-scroll bar, and the layers
 * on the page itself (warm filter, ruler, footer, brightness strip, remote-position banner). Also
 * the small helpers these pieces share.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReaderTheme
import uk.jj.shelfmark.data.THEMES
import uk.jj.shelfmark.ui.PillFlow
import uk.jj.shelfmark.ui.SwitchRow

// ---------- shared helpers ----------

/** A small heading inside a sheet. */
@Composable
internal fun Label(text: String) =
    Text(text, Modifier.padding(top = 14.dp, bottom = 2.dp), style = MaterialTheme.typography.labelLarge)

/** A muted line explaining the control above or below it. */
@Composable
internal fun Hint(text: String) =
    Text(text, Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)

internal val Amber = Color(0xFFFFB74D)
internal val Muted = Color(0xFF9E9E9E)

/** The built-in reading themes for each mode. */
internal object Theme {
    val LIGHT get() = THEMES.filter { !it.dark }
    val DARK get() = THEMES.filter { it.dark }
}

internal val ReaderTheme.label get() = name

/** Re-reads the theme for the current mode after its slot changed, and restyles page and bars. */
internal fun ReaderActivity.applySystemBars() {
    st.theme = currentTheme()
    applyStyle()
}

internal val ReaderActivity.isFixedLayout get() = st.fixed

internal fun ReaderActivity.toggleAutoScroll() = if (st.auto) stopAuto() else startAuto()

/** A dialog of the reader: information (one OK button) or, with [onConfirm], a delete question. */
internal data class ReaderDialog(val title: String, val message: String? = null, val onConfirm: (() -> Unit)? = null)

/** The note editor's button labels and its text field's placeholder. */
internal object NoteEditorLabels {
    val closeEditorButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val saveNoteButtonContent: @Composable RowScope.() -> Unit = { Text("Save") }
    val annotationPlaceholder: @Composable () -> Unit = { Text("Write a note") }
}

/** A chip drawn in the colours of what it picks. */
@Composable
internal fun PillChipColoured(selected: Boolean, bg: Color, fg: Color, onClick: () -> Unit, content: @Composable () -> Unit) =
    FilterChip(selected, onClick, label = content,
        colors = FilterChipDefaults.filterChipColors(containerColor = bg, labelColor = fg,
            selectedContainerColor = bg, selectedLabelColor = fg))

/** Which page zones turn forward and back: the values styleJson sends as tapLayout. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TapLayoutPicker(cur: String, onPick: (String) -> Unit) = PillFlow {
    listOf("sides" to "Sides", "mirror" to "Mirrored", "updown" to "Top and bottom", "forward" to "Both forward")
        .forEach { (value, name) -> FilterChip(cur == value, { onPick(value) }, label = { Text(name) }) }
}

internal val PAGE_SWATCHES = listOf("#ffffff", "#f8f4ea", "#f3ead7", "#e8dcc0", "#dcecdc", "#e4e4e2",
    "#232a35", "#1c1c1e", "#18221c", "#000000")
internal val TEXT_SWATCHES = listOf("#000000", "#1b1b1b", "#2e2a24", "#3b2f22", "#1f2e22", "#b8b5ae",
    "#d6d3cc", "#c9d0da", "#d89a2b", "#ffffff")

/** The colour as hue (0–360), strength and lightness (0–1), the three sliders of the colour editor. */
internal fun String.toHsv(): FloatArray =
    FloatArray(3).also { ColorUtils.colorToHSL(android.graphics.Color.parseColor(this), it) }

/** Stores the colour given as [hsv] into the text or the page colour, whichever is being edited. */
internal fun putColor(editingText: MutableState<Boolean>, textHex: MutableState<String>,
                      pageHex: MutableState<String>, hsv: FloatArray) {
    val hex = String.format("#%06x", ColorUtils.HSLToColor(hsv) and 0xffffff)
    if (editingText.value) textHex.value = hex else pageHex.value = hex
}

// ---------- sheets ----------

/**
 * Sheet.Settings: theme, day/night, font, size, spacing, margins, alignment and the publisher's
 * style. Every change is saved in prefs and sent to the page through applyStyle.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AppearanceSheet(activity: ReaderActivity, prefs: Prefs, revision: Int, reader: ReaderTheme, fixedLayout: Boolean) {
    prefs.version.collectAsState().value
    val changed = { activity.applyStyle() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Text("Appearance", style = MaterialTheme.typography.titleLarge)
        Label("Theme")
        PillFlow {
            prefs.allThemes().forEach { t ->
                PillChipColoured(reader.name == t.name, hex(t.bg), hex(t.fg), { activity.pickTheme(t.name) }) { Text(t.label) }
            }
            FilterChip(false, { activity.toggleDayNight() }, label = { Text(if (reader.dark) "Day" else "Night") })
        }
        if (!fixedLayout) {
            Label("Font")
            val custom = ReaderClient.fontsDir(activity).listFiles()?.map { it.nameWithoutExtension }.orEmpty()
            PillFlow { FontPillRow(custom, prefs, activity)(this) }
            Label("Size  ${prefs.fontSize}")
            Slider(prefs.fontSize.toFloat(), { prefs["fontSize"] = it.roundToInt(); changed() }, valueRange = 12f..36f)
            Label("Line spacing  ${String.format("%.1f", prefs.lineHeight)}")
            Slider(prefs.lineHeight, { prefs["lineHeight"] = (it * 10).roundToInt() / 10f; changed() }, valueRange = 1f..2.4f)
            Label("Margins  ${prefs.sideMargin}")
            Slider(prefs.sideMargin.toFloat(), { prefs["sideMargin"] = it.roundToInt(); changed() }, valueRange = 0f..20f)
            SwitchRow("Justify", null, prefs.justify) { prefs["justify"] = it; changed() }
            SwitchRow("Hyphenate", null, prefs.hyphenate) { prefs["hyphenate"] = it; changed() }
            SwitchRow("Publisher's style", "The book's own fonts, colours and spacing.",
                activity.st.book?.publisherStyle == true) { activity.setPublisherStyle(it) }
        }
    }
}

@Composable
internal fun SettingsSheet(activity: ReaderActivity) =
    AppearanceSheet(activity, activity.prefs, 0, activity.st.theme, activity.isFixedLayout)

/** Sheet.More: the theme slots and custom colours, ruler and warm filter, controls, screen and footer. */
@Composable
internal fun MoreSheet(activity: ReaderActivity, prefs: Prefs) {
    prefs.version.collectAsState().value
    val changed = { activity.applyStyle() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Text("More settings", style = MaterialTheme.typography.titleLarge)
        MoreSheetThemeContent(prefs, activity.st, activity)(this)
        MoreSheetRulerWarmContent(prefs)(this)
        MoreSheetControls(prefs, changed)
        MoreSheetScreen(prefs, activity)
        MoreSheetFooter(prefs, changed)
    }
}

/** The custom colours, edited as a pair; closing the editor applies them through setCustomColors. */
@Composable
internal fun ColorEditor(activity: ReaderActivity) {
    val prefs = activity.prefs
    val editingText = remember { mutableStateOf(false) }
    val textHex = remember { mutableStateOf(prefs.customFg) }
    val pageHex = remember { mutableStateOf(prefs.customBg) }
    DisposableEffect(Unit) {
        onDispose {
            if (textHex.value != prefs.customFg || pageHex.value != prefs.customBg)
                activity.setCustomColors(pageHex.value, textHex.value)
        }
    }
    val page = android.graphics.Color.parseColor(pageHex.value)
    val text = android.graphics.Color.parseColor(textHex.value)
    AlertDialog(
        onDismissRequest = { activity.st.editColors = false },
        title = { Text("Custom theme") },
        text = {
            ColorEditorContent(page, text, (if (editingText.value) textHex.value else pageHex.value).toHsv(),
                editingText, textHex, pageHex)
        },
        confirmButton = { ColorEditorCloseButton(activity)() },
    )
}

// ---------- overlays ----------

/** Layers drawn on the page, under the bars: warm filter, ruler, footer, brightness strip. */
@Composable
internal fun BoxScope.ReaderPageLayers(activity: ReaderActivity) {
    val state = activity.st
    val prefs = activity.prefs
    prefs.version.collectAsState().value
    // The clock and battery only tick while the footer shows them.
    if (prefs.footClock) LaunchedEffect(Unit) { runClockTicks(activity) }
    if (prefs.warm) Box(Modifier.fillMaxSize().background(Color(0xFFFF8F00).copy(alpha = prefs.warmLevel * 0.3f)))
    if (prefs.ruler && state.opened && !state.fixed) BoxWithConstraints(Modifier.fillMaxSize()) {
        RulerOverlayContent(state.theme.dark, prefs)(this)
    }
    if (state.opened && !state.bars) Footer(activity, Modifier.align(Alignment.BottomCenter))
    if (prefs.edgeBrightness && state.opened) {
        val showLevel = remember { mutableStateOf(false) }
        val level = remember { mutableStateOf(prefs.brightness.takeIf { it >= 0f } ?: 0.5f) }
        Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().width(22.dp)
            .pointerInput(Unit) { EdgeBrightnessDrag(showLevel, prefs, level, activity)(this) }
            .pointerInput(Unit) { EdgeStripTap(activity)(this) })
        if (showLevel.value) Surface(Modifier.align(Alignment.Center), shape = MaterialTheme.shapes.medium) {
            BrightnessLabel(level)
        }
    }
}

/** The reading footer: page and percent, chapter and time left, clock and battery, as prefs choose. */
@Composable
internal fun Footer(activity: ReaderActivity, modifier: Modifier) {
    val state = activity.st
    val prefs = activity.prefs
    val parts = listOfNotNull(
        if (prefs.footProgress) listOf(activity.pageLabel(), "${(state.loc.fraction * 100).roundToInt()}%")
            .filter { it.isNotBlank() }.joinToString("  ·  ") else null,
        if (prefs.footChapter && !state.fixed) activity.minutesLeftInChapter().let {
            if (it > 0) "$it min left in chapter" else null
        } else null,
        if (prefs.footClock) "${state.clock}  ${state.battery}%" else null,
    ).filter { it.isNotBlank() }
    if (parts.isEmpty()) return
    Row(modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 18.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween) {
        parts.forEach { Text(it, color = hex(state.theme.fg).copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1) }
    }
}

/** Toolbars over the page: an annotation's, and the remote-position banner. */
@Composable
internal fun BoxScope.ReaderPopups(activity: ReaderActivity) {
    val state = activity.st
    state.activeAnnotation?.let { a ->
        ToolBar(Modifier.align(Alignment.BottomCenter), header = a.note.ifBlank { null }) {
            AnnotationToolbar(a, state, activity)
        }
    }
    state.remote?.let { remote ->
        Surface(Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = if (state.bars) 64.dp else 8.dp), shape = MaterialTheme.shapes.medium,
            tonalElevation = 6.dp, shadowElevation = 6.dp) {
            ReadProgressRow(remote, activity, state)
        }
    }
    state.noteEditor?.let { a ->
        val text = remember(a.id) { mutableStateOf(a.note) }
        AlertDialog(
            onDismissRequest = { state.noteEditor = null },
            title = { Text("Note") },
            text = { NoteEditorContent(a, text)() },
            confirmButton = { SaveNoteButton(activity, a, text)() },
            dismissButton = { CancelNoteButton(state)() },
        )
    }
    if (state.editColors) ColorEditor(activity)
}

/** The selection toolbar: the selected text above highlight colours and the actions on it. */
@Composable
internal fun BoxScope.SelectionToolbar(activity: ReaderActivity) {
    val selection = activity.st.selection ?: return
    ToolBar(Modifier.align(Alignment.BottomCenter), header = selection.text) {
        with(SelectionToolbarContent(activity, selection, activity.st, activity.prefs)) { invoke() }
    }
}

/** The auto-scroll bar under the top bar: stop, speed and pause or resume. */
@Composable
internal fun AutoScrollBar(activity: ReaderActivity) = Surface(tonalElevation = 3.dp) {
    AutoScrollBarContent(activity, activity.prefs, activity.prefs.version.collectAsState())()
}

/** "About this book": title, author, series and description in an information dialog. */
internal fun aboutDialog(book: uk.jj.shelfmark.data.Book) = ReaderDialog(book.title,
    listOf(book.author, book.series.takeIf { it.isNotBlank() }?.let { s -> book.seriesIndex?.let { "$s #${"%.0f".format(it)}" } ?: s }
        .orEmpty(), book.description).filter { it.isNotBlank() }.joinToString("\n\n").ifBlank { null })
