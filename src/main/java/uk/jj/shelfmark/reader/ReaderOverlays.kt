package uk.jj.shelfmark.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.FormatAlignJustify
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.data.ReaderTheme
import uk.jj.shelfmark.ui.SearchBox

/*
 * The overlays of ReaderScreen: the floating tools bar and the selection toolbar (drawn under the
 * bars), then the toast, the bottom sheet and the dialog (drawn over them), and the search sheet
 * (on ui.SearchBox). ReaderScreen calls ReaderTools before the top bar and ReaderSheets after the
 * bottom bar.
 */

@Composable
internal fun BoxScope.ReaderTools(activity: ReaderActivity) {
    val state = activity.st
        // Floating tools bar, centred on screen while showTools is set. Size and Theme both open
        // the Appearance sheet, and Colours opens the More sheet.
        if (state.showTools) Box(Modifier.align(Alignment.Center)) {
            ToolBar(modifier = Modifier.align(Alignment.Center)) {
                Tool(Icons.Default.FormatSize, "Size") { state.sheet = Sheet.Settings }
                Tool(Icons.Default.Palette, "Theme") { state.sheet = Sheet.Settings }
                Tool(Icons.Default.ColorLens, "Colours") { state.sheet = Sheet.More }
                // Only for reflowable text.
                if (!activity.isFixedLayout) Tool(Icons.Default.FormatAlignJustify, "Align") { state.sheet = Sheet.Settings }
                // Chrome is hidden before auto-scroll is toggled, the same order used by the
                // Auto-scroll menu item in TopBar.
                if (!activity.isFixedLayout) Tool(Icons.Default.PlayArrow, "Scroll") { activity.setBars(false); activity.toggleAutoScroll() }
                }
            
        }

        // While text is selected, its toolbar is shown and both chrome bars are hidden, because
        // their visibility conditions below require selection to be null.
        if (state.selection != null) SelectionToolbar(activity)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.ReaderSheets(activity: ReaderActivity, prefs: Prefs, revision: Int, reader: ReaderTheme) {
    val state = activity.st
        // The toast is lifted 110 dp when chrome is showing so it clears the bottom bar. Otherwise
        // it sits 24 dp above the navigation-bar inset.
        if (state.toast != null) {
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = if (state.bars) 110.dp else 24.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                ) {
                    Text(state.toast!!, Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }
        }

        // The sheet's content is chosen from state.sheet, and dismissing the sheet writes
        // Sheet.None. skipPartiallyExpanded makes it open straight to full height instead of
        // stopping half-way.
        state.sheet.takeIf { it != Sheet.None }?.let { which ->
            ModalBottomSheet(
                onDismissRequest = { state.sheet = Sheet.None },
                sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                when (which) {
                    Sheet.Contents -> ContentsSheet(activity)
                    Sheet.Search -> SearchSheet(activity)
                    // AppearanceSheet receives the prefs, the current revision, the reader theme
                    // and whether the book uses fixed layout.
                    Sheet.Settings -> AppearanceSheet(
                        activity, prefs, revision, reader,
                        fixedLayout = activity.isFixedLayout,
                    )
                    Sheet.More -> MoreSheet(activity, prefs)
                    Sheet.Voice -> with(ReadAloudSheet(prefs, activity)) { invoke() }
                    Sheet.None -> Unit
                }
            }
        }

        // Only one dialog can be shown, driven by state.dialog, and dismiss, confirm and cancel
        // all clear it. With onConfirm set, the dialog asks for confirmation: the button reads
        // "Delete", runs onConfirm and then closes, and a Cancel button is added. Without
        // onConfirm, it is an information dialog with a single OK button.
        if (state.dialog != null) {
            // state.dialog is a mutable property that cannot be smart-cast, so it is copied into a
            // local to give the slots and lambdas a stable, non-null value.
            val dialog = state.dialog!!
            AlertDialog(
                onDismissRequest = { state.dialog = null },
                title = { Text(dialog.title) },
                text = if (dialog.message != null) {
                    { Text(dialog.message, style = MaterialTheme.typography.bodySmall) }
                } else null,
                confirmButton = {
                    TextButton(onClick = { dialog.onConfirm?.invoke(); state.dialog = null }) {
                        Text(if (dialog.onConfirm == null) "OK" else "Delete")
                    }
                },
                dismissButton = {
                    if (dialog.onConfirm != null) {
                        TextButton(onClick = { state.dialog = null }) { Text("Cancel") }
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
                textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
}

/**
 * Search sheet. The query text is local state, and a search starts only from the keyboard's search
 * action, with the trimmed text passed to activity.search. Clearing empties the field and calls
 * clearSearch. Progress, hits and the searching flag are read back from the shared state as the
 * search runs.
 */
@Composable
internal fun SearchSheet(activity: ReaderActivity) {
    val state = activity.st
    // Seeded from the last query, and re-seeded whenever a new non-blank
    // query arrives while the sheet is open.
    val query = remember { mutableStateOf(state.searchQuery) }
    // Re-runs whenever state.searchQuery changes. A blank value is ignored, so the text being
    // typed is not wiped when the stored query is cleared.
    LaunchedEffect(state.searchQuery) {
        if (state.searchQuery.isNotBlank()) query.value = state.searchQuery
    }
    // The fixed 85% height gives the results list, which takes the remaining weight, room to
    // scroll.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 16.dp)
    ) {
        SearchBox(
            value = query.value,
            onValueChange = { query.value = it },
            hint = "Search in this book",
            modifier = Modifier.fillMaxWidth(),
            shape = OutlinedTextFieldDefaults.shape,
            onClear = { query.value = ""; activity.clearSearch() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { activity.search(query.value.trim()) }),
        )

        // Progress of a running search.
        if (state.searching) {
            // The lambda form of progress reads searchProgress when the bar is drawn, so progress
            // updates redraw the bar without recomposing the whole sheet.
            LinearProgressIndicator(
                progress = { state.searchProgress },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        // Running count while searching, final count once done.
        val status = when {
            state.searching -> "${state.searchHits.size} found so far…"
            state.searchQuery.isNotBlank() ->
                "${state.searchHits.size} result${if (state.searchHits.size == 1) "" else "s"}"
            else -> ""
        }
        if (status.isNotEmpty()) {
            Text(
                status,
                Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Results group under a chapter heading instead of repeating the
        // chapter title on every line.
        LazyColumn(Modifier.weight(1f)) {
            itemsIndexed(state.searchHits) { i, hit ->
                val firstInChapter = i == 0 || state.searchHits[i - 1].label != hit.label
                if (firstInChapter) {
                    Text(
                        hit.label,
                        Modifier.fillMaxWidth().padding(start = 4.dp, top = 14.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The snippet is rebuilt as before, then the match in bold, then after, and is
                // capped at three lines. Tapping it opens the hit and closes the sheet.
                Text(
                    buildAnnotatedString {
                        append(hit.pre)
                        // The match is shown in bold.
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(hit.match) }
                        append(hit.post)
                    },
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { activity.goTo(hit.cfi); state.sheet = Sheet.None }
                        .padding(start = 4.dp, top = 6.dp, bottom = 6.dp),
                )
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f),
                )
            }
        }
    }
}
