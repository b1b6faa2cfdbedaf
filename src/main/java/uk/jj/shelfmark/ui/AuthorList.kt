/*
 * Shows a lazily scrolled list of people where each row shows the name, with the surname set in
 * semi-bold, and the count `p.n`; tapping a row passes that `Person` to `onOpen`. The caller owns
 * the `LazyListState`, and the optional letter strip scrolls that same state to the index
 * `AuthorTools.jumpIndex` returns.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uk.jj.shelfmark.lookup.AuthorTools
import uk.jj.shelfmark.lookup.Person

/**
 * Scrollable list of authors with their counts, plus a letter strip for jumping when the list is long
 * and there is enough height for it.
 */
@Composable
fun AuthorList(
    people: List<Person>,
    state: LazyListState,
    strip: Boolean,
    modifier: Modifier = Modifier,
    empty: String = "",
    onOpen: (Person) -> Unit,
) {
    // `scrollToItem` is a suspend call, so strip taps launch it in this composition-bound scope,
    // which is cancelled when `AuthorList` leaves composition.
    val scope = rememberCoroutineScope()
    BoxWithConstraints(modifier.fillMaxSize()) {
        // All three checks must pass, so 29 people never get a strip, and 30 people still get none
        // if `BoxWithConstraints` reports under 320dp of height.
        val showSortStrip = strip && people.size >= 30 && maxHeight >= 320.dp
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            LazyColumn(
                Modifier.weight(1f).testTag("authors"),
                state,
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // LazyColumn keys must be unique, so two people sharing a `key` would break the
                // list. End padding shrinks to 6dp when the strip takes the right edge.
                items(people, key = { it.key }) { p ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(p) }
                            .padding(start = 16.dp, end = if (showSortStrip) 6.dp else 16.dp, top = 13.dp, bottom = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An empty key marks an unnamed entry, which is never bolded and is drawn
                        // in the dimmer `onSurfaceVariant` colour.
                        val named = p.key.isNotEmpty()
                        // Bold the surname, which starts at surnameAt.
                        val display = buildAnnotatedString {
                            // For example, "Ann Lee" with `surnameAt` 4 gives a plain "Ann " and a
                            // bold "Lee", and "Plato" with 0 bolds the whole name. A multi-word
                            // name with 0 stays plain.
                            if (named && (p.surnameAt != 0 || !p.name.contains(' '))) {
                                append(p.name.substring(0, p.surnameAt))
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(p.name.substring(p.surnameAt)) }
                            } else append(p.name)
                        }
                        Text(
                            display, Modifier.weight(1f), maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = if (named) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // `%,d` groups digits by the default locale, so 12345 shows as "12,345" in
                        // English.
                        Text(String.format("%,d", p.n), Modifier.padding(start = 12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The message appears only when the list is empty and `empty` is non-empty, so the
                // default "" shows nothing.
                if (people.isEmpty() && empty.isNotEmpty()) {
                    item { Text(empty, Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            if (showSortStrip) {
                // Keyed on `people`, the set of first letters is rebuilt only when the list
                // changes, not on every recomposition.
                val letters = remember(people) { people.mapTo(HashSet()) { AuthorTools.letter(it) } }
                LetterStrip(letters) { l ->
                    scope.launch { state.scrollToItem(AuthorTools.jumpIndex(people, l)) }
                }
            }
        }
    }
}
