/*
 * Centres one card over the screen, filled from the reader state's error and errorDetail fields,
 * and its only action finishes the activity.
 */
package uk.jj.shelfmark.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown over the page when the book could not be opened: the message from st.error, the
 * diagnostic lines from st.errorDetail (selectable, so they can be copied) and a way back.
 */
@Composable
internal fun ReaderError(activity: ReaderActivity) {
    val state = activity.st
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // The card never grows wider than 480 dp on large screens, and the 24 dp outer padding
        // keeps it off the screen edges on small ones.
        Surface(Modifier.widthIn(max = 480.dp), tonalElevation = 3.dp, shadowElevation = 4.dp,
            shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A null error gives an empty title rather than failing, so the card still
                // renders.
                Text(state.error.orEmpty(), style = MaterialTheme.typography.titleMedium)
                // The detail block is skipped entirely when errorDetail is empty or only
                // whitespace.
                if (state.errorDetail.isNotBlank()) SelectionContainer {
                    // Scrolling lets long diagnostic text be read within the card's bounds.
                    Text(state.errorDetail, Modifier.verticalScroll(rememberScrollState()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Close finishes the activity, leaving the reader rather than only hiding this
                // card.
                TextButton(onClick = activity::finish, Modifier.align(Alignment.End)) { Text("Close") }
            }
        }
    }
}
