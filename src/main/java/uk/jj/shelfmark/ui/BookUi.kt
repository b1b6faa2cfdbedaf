/*
 * Shared Compose building blocks for showing books: pill layouts, a search field, generated
 * covers, grid tiles, list rows, a details sheet, a category picker and size and index formatters.
 * Tiles and rows draw a BookLite's fields as badges, icons and progress bars. They also collect
 * DriveLibrary.state, so they recompose whenever the map of in-flight downloads changes. The
 * details sheet opens the database, watches one book and the collections, and passes those flows
 * and four dialog flags down to its content composable.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.LocalImageLoader
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.BookLite
import uk.jj.shelfmark.drive.DriveLibrary
import uk.jj.shelfmark.lookup.Bisac

/** Size of a single pill slot, enforced via LocalMinimumInteractiveComponentSize. */
private val PillSlot = 40.dp

/**
 * Horizontal spacing between pills in both PillFlow and PillRow; it is public so other layouts can
 * match that spacing.
 */
val PillGap = 4.dp

/** Pill layout that wraps onto further lines. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PillFlow(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) =
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides PillSlot) {
        // Providing PillSlot lowers the minimum interactive size that Material3 buttons and chips
        // pad themselves to, from the library default of 48dp to 40dp, so pills pack closer on
        // each wrapped line.
        FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(PillGap), content = content)
    }

/** The pill-row rule for rows that must stay one line. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PillRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides PillSlot) {
    // Same slot rule as PillFlow, but children that don't fit stay on this line instead of
    // wrapping; items are centred vertically.
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(PillGap),
        content = content)
}

/**
 * The app's shared search field: one outlined [BasicTextField], so height and corner are
 * owned in this one place.
 */
val SearchBoxHeight = 48.dp

/**
 * Uses the outlined field's decoration and container around a bare BasicTextField. The default
 * shape's corner radius is half the minimum height (48dp gives 24dp), so the ends are fully round.
 * By default onClear empties the text through onValueChange; passing null removes the clear button
 * entirely.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchBox(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(SearchBoxHeight / 2),
    onClear: (() -> Unit)? = { onValueChange("") },
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // One interaction source is shared by the text field, the decoration box and the container, so
    // focus reaches the outline; with separate sources the outline would never show the focused
    // colour.
    val interaction = remember { MutableInteractionSource() }
    // The same colour set goes to the decoration and the container so text, icons and outline
    // agree.
    val colors = OutlinedTextFieldDefaults.colors()
    BasicTextField(
        value = value, onValueChange = onValueChange,
        modifier = modifier.heightIn(min = SearchBoxHeight),
        singleLine = true,
        textStyle = LocalTextStyle.current.merge(TextStyle(color = MaterialTheme.colorScheme.onSurface)),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
        interactionSource = interaction,
        decorationBox = { inner ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value, innerTextField = inner, enabled = true, singleLine = true,
                visualTransformation = VisualTransformation.None, interactionSource = interaction,
                isError = false, label = null,
                placeholder = { Text(hint) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = if (onClear != null && value.isNotEmpty())
                    ({ IconButton(onClick = onClear) { Icon(Icons.Default.Close, "Clear") } })
                else null,
                prefix = null, suffix = null, supportingText = null,
                colors = colors, contentPadding = PaddingValues(horizontal = 16.dp),
                container = {
                    OutlinedTextFieldDefaults.Container(
                        enabled = true, isError = false, interactionSource = interaction,
                        colors = colors, shape = shape,
                    )
                },
            )
        },
    )
}

// Fallback fills behind a cover, picked by the title's hash.
private val PLACEHOLDER = listOf(
    0xFF3E5C76, 0xFF7B4B3A, 0xFF4A6B4F, 0xFF6B4E71, 0xFF8A6A2F, 0xFF2F5D62, 0xFF7A3E48, 0xFF505A6B,
)

/** Small round icon badge laid over a corner of a cover. */
@Composable
private fun Badge(icon: ImageVector, modifier: Modifier) =
  Box(
      modifier.padding(4.dp).size(20.dp).clip(CircleShape)
          .background(Color.Black.copy(alpha = 0.55f)),
      contentAlignment = Alignment.Center,
  ) { Icon(icon, null, Modifier.size(13.dp), tint = Color.White) }

/**
 * Draws a generated placeholder (a coloured card with title and author) at a 2:3 ratio, then lays
 * the real image over it when cover is non-null. While the image is loading, or if it fails,
 * nothing is drawn on top, so the placeholder stays visible.
 */
@Composable
fun Cover(title: String, author: String, cover: Any?, modifier: Modifier = Modifier) {
  // hashCode can be negative, so the remainder can be too; abs keeps the index in 0..7. For
  // example, a hash of -13 gives -13 % 8 = -5, which becomes index 5.
  Box(
      modifier.aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp))
          .background(Color(PLACEHOLDER[Math.abs(title.hashCode() % PLACEHOLDER.size)])),
      contentAlignment = Alignment.TopStart,
  ) {
    Column(
        Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Titles are cut to five lines with an ellipsis so long titles stay inside the card.
      Text(
          title,
          color = Color.White,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
          lineHeight = 14.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 5,
      )
      // A blank author adds no second text, leaving the title alone and centred.
      if (author.isNotBlank()) Text(
          author,
          modifier = Modifier.padding(top = 6.dp),
          color = Color.White.copy(alpha = 0.8f),
          fontSize = 10.sp,
          textAlign = TextAlign.Center,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
      )
    }
    // cover is handed to Coil as its model unchanged, so it can be any type Coil's loader accepts;
    // Crop fills the whole 2:3 box.
    if (cover != null) {
      // LocalImageLoader falls back to the app-wide Coil loader when none is provided.
      val imageLoader = LocalImageLoader.current
      AsyncImage(
          cover,
          null,
          contentScale = ContentScale.Crop,
          modifier = Modifier.fillMaxSize(),
          imageLoader = imageLoader,
      )
    }
  }
}

/**
 * Series-number pill with a fixed 22dp height and a 22dp minimum width: one digit shows as a
 * circle, while longer text such as "12" or "2.5" widens it into a pill.
 */
@Composable
private fun NumberBadge(index: String, modifier: Modifier) =
    Box(
        modifier.padding(start = 6.dp, bottom = 8.dp).defaultMinSize(minWidth = 22.dp).height(22.dp).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
      Text(index, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 12.sp,
          maxLines = 1)
    }

/** Grid tile: cover with status badges, title and author below. Long-press is passed to [onLong]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookTile(
    b: BookLite,
    modifier: Modifier = Modifier,
    seriesBadge: Boolean = false, onClick: () -> Unit, onLong: () -> Unit
) {
  // downloading maps book id to a progress fraction; reading it here recomposes every tile
  // whenever any download changes.
  val downloading = DriveLibrary.state.collectAsState().value.downloading
  Column(
      modifier.clip(RoundedCornerShape(8.dp))
          .combinedClickable(onLongClick = onLong, onClick = onClick)
          .padding(4.dp)
  ) {
    // Overlays are drawn in order over the cover: a cloud at top end when there is no local path,
    // a check at top start when finished, the series number at bottom start, then a dark scrim
    // over all of these while downloading.
    Box(Modifier, contentAlignment = Alignment.TopStart) {
      Cover(b.title, b.author, b.cover, Modifier.fillMaxWidth())
      if (b.path == null) Badge(Icons.Default.Cloud, Modifier.align(Alignment.TopEnd))
      if (b.finishedAt > 0) Badge(Icons.Default.Check, Modifier.align(Alignment.TopStart))
      // The series number appears only when the caller asks for it and the book has a seriesIndex.
      if (seriesBadge) b.seriesIndex?.let {
        NumberBadge(fmtIndex(it), Modifier.align(Alignment.BottomStart))
      }
      // The ring's lower bound of 0.02 shows a sliver for a download at 0 instead of an empty
      // ring.
      downloading[b.id]?.let { f ->
        Box(
            Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f)),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator({ f.coerceIn(0.02f, 1f) }, color = Color.White) }
      }
      // The reading bar shows only once progress passes 0.5% and finishedAt is still 0, so
      // finished books show the check instead of a full bar.
      if (b.progress > 0.005f && b.finishedAt == 0L) {
        LinearProgressIndicator(
            { b.progress },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp),
        )
      }
    }
    // Both columns share one Box, and the Box takes the larger height. A short title or missing
    // author therefore still gives the full two-plus-one-line height.
    Box(Modifier.padding(top = 4.dp)) {
      // Blank texts reserve a two-line title and a one-line author, so every tile has the same height.
      Column {
        Text("", fontWeight = FontWeight.Medium, maxLines = 2, minLines = 2,
            style = MaterialTheme.typography.bodySmall)
        Text("", maxLines = 1, minLines = 1, style = MaterialTheme.typography.labelSmall)
      }
      Column {
        Text(b.title, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 2,
            style = MaterialTheme.typography.bodySmall)
        if (b.author.isNotBlank()) Text(b.author,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = MaterialTheme.typography.labelSmall)
      }
    }
  }
}

/**
 * List row: cover, title, a meta line and a status icon. Long-press is passed to [onLong].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookRow(b: BookLite, onClick: () -> Unit, onLong: () -> Unit) {
  // Only the downloading map of this state is used, but collecting the whole state still
  // recomposes the row on any change to it.
  val state = DriveLibrary.state
      .collectAsState()
      .value
  Row(
      Modifier.fillMaxWidth()
          .combinedClickable(onClick = onClick, onLongClick = onLong)
          .padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // At a width of 46dp, the 2:3 cover is about 69dp tall, and that sets the row's height.
    Cover(b.title, b.author, b.cover, Modifier.width(46.dp))

    Column(Modifier.weight(1f).padding(start = 12.dp)) {
      Text(b.title, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
      // The series label is null for a blank series. Otherwise the index is appended: "Saga" with
      // 2.0 gives "Saga #2", and with no index just "Saga".
      val series =
          b.series.ifBlank { null }?.let { "$it${b.seriesIndex?.let { i -> " #${fmtIndex(i)}" } ?: ""}" }
      // Null parts are dropped before joining, and the format is always present. For example, you
      // get "Author  ·  Saga #2  ·  EPUB", or just "EPUB" with no author and no series.
      val meta =
          listOfNotNull(b.author.ifBlank { null }, series, b.format.uppercase()).joinToString("  ·  ")
      Text(
          meta,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
      )
      if (b.progress > 0.005f && b.finishedAt == 0L) {
        LinearProgressIndicator(
            { b.progress },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp),
        )
      }
    }
    when {
      // The branches give one trailing icon by priority: a spinner while downloading, then the
      // cloud for a book with no local path, then the check for a finished one. A local,
      // unfinished book shows nothing.
      b.id in state.downloading -> CircularProgressIndicator(
          Modifier.padding(start = 8.dp).size(20.dp),
          strokeWidth = 2.dp,
      )
      b.path == null -> Icon(
          Icons.Default.Cloud,
          "In Drive",
          Modifier.padding(start = 8.dp).size(18.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      b.finishedAt > 0 -> Icon(
          Icons.Default.Check,
          "Finished",
          Modifier.padding(start = 8.dp).size(18.dp),
          tint = MaterialTheme.colorScheme.primary,
      )
    }
  }
}

/** Bottom sheet with a book's details, kept live from the database. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookDetailsSheet(id: Long, onDismiss: () -> Unit, onOpen: () -> Unit, onNavigate: (String) -> Unit) {
  // Everything the sheet's content needs is created here and passed down; skipPartiallyExpanded
  // makes the sheet open fully at once.
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val db = remember { AppDb.get(context) }
  // Keyed on id, so a new id builds a new flow. The value is null until the database emits the
  // first row.
  val book = remember(id) { db.books().watch(id) }.collectAsState(null)
  val collections = remember { db.collections().watch() }.collectAsState(emptyList())
  // The four flags are held as MutableState objects rather than delegated vars, so the content
  // composable can both read and set them.
  val pickCategory = remember { mutableStateOf(false) }
  val pickCollection = remember { mutableStateOf(false) }
  val confirmDelete = remember { mutableStateOf(false) }
  val editDetails = remember { mutableStateOf(false) }
  ModalBottomSheet(
      onDismissRequest = onDismiss,
      sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
  ) {
    BookDetailsSheetContent(scope, context, book, onDismiss, onNavigate, onOpen, db,
        pickCategory, pickCollection, editDetails, confirmDelete, collections)
  }
}

/** Dialog for choosing a main category and an optional subject. */
@Composable
fun CategoryPicker(current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
  // The main category starts preselected only if Bisac.main(current) is one of Bisac.MAIN.
  // Otherwise it is null, and the dialog opens on the list of main categories.
  var to by remember { mutableStateOf(Bisac.MAIN.firstOrNull { it == Bisac.main(current) }) }
  // The subject starts as the text after the first " / ", or empty when there is no separator or
  // no main category matched.
  var sub by remember { mutableStateOf(if (to != null) current.substringAfter(" / ", "") else "") }
  AlertDialog(
      onDismissRequest = onDismiss,
      title = { Text("Category") },
      text = {
        if (to == null) Column {
          // First step: each main category is a button, and choosing one moves to the subject
          // step.
          Bisac.MAIN.forEach { m ->
            TextButton({ to = m }) { Text("$m  ›") }
          }
        } else Column {
          // The back button clears only the main category; the typed subject is kept for the next
          // choice.
          TextButton({ to = null }) { Text("‹  ${to}") }
          Text("Subject", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 12.dp))
          TextField(sub, { sub = it }, placeholder = { Text("optional, e.g. Cellular") })
        }
      },
      confirmButton = {
        val t = to
        if (t != null) TextButton({ onPick("$t / ${sub.trim()}".removeSuffix(" / ")) }) {
          // The label matches the value sent to onPick. That value has the form "Main / subject",
          // and removeSuffix drops the separator when the subject is blank, so "Science / "
          // becomes "Science". The confirm button appears only once a main category is chosen.
          Text(if (sub.isBlank()) t else "$t / ${sub.trim()}")
        }
      },
      dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
  )
}

/**
 * Whole numbers lose their ".0": 3.0 gives "3", while 2.5 stays "2.5".
 */
fun fmtIndex(v: Double): String = if (v == v.toLong().toDouble()) "${v.toLong()}" else "$v"
/**
 * Thresholds are 1 shl 20 = 1048576 and 1 shl 10 = 1024. For example, 1572864 gives "1.5 MB", 2047
 * gives "1 KB" because integer division truncates, and 500 gives "500 B". The MB figure is
 * formatted with the default locale, so its decimal mark can be a comma.
 */
fun fmtSize(b: Long): String =
    when {
      b >= 1 shl 20 -> "%.1f MB".format(b / 1048576.0)
      b >= 1 shl 10 -> "${b / 1024} KB"
      else -> "$b B"
    }
