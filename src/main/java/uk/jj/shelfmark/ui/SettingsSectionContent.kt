/*
 * Draws the settings section inside a column: a scan button, three preference switches, a button
 * that looks every book up again, and two text fields for optional lookup credentials. Each
 * control saves its change through prefs.set and then, where the setting affects scanning or
 * lookups, starts Scanner or LookupWorker so the change takes effect at once. Scan progress
 * arrives as ScanState and drives the scan button's label and enabled state.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.jj.shelfmark.BuildConfig
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.lookup.LookupWorker
import uk.jj.shelfmark.scan.Scanner
import uk.jj.shelfmark.scan.ScanState
import androidx.compose.runtime.collectAsState

// ---- Settings --------------------------------------------------------------

@Composable
internal fun ColumnScope.SettingsSectionContent(
    context: Context,
    prefs: Prefs,
    scope: CoroutineScope,
    scan: ScanState,
) {
    // Read here so the switches below redraw whenever a setting changes.
    prefs.version.collectAsState().value
    // The button is disabled while a scan is running, so it cannot start a second scan.
    val canScan = !scan.running
    // The application context is passed so the finish callback does not hold this screen's
    // context; for example, found = 1 toasts "1 new book" and found = 0 toasts "0 new books".
    OutlinedButton(onClick = {
        val app = context.applicationContext
        Scanner.start(app) { found ->
            Actions.toast(app, "Scan finished: $found new book${if (found == 1) "" else "s"}")
        }
    }, enabled = canScan) {
        Text(if (scan.running) "Scanning…" else "Scan the phone for books now")
    }

    SwitchRow(
        "Include PDFs in the library",
        "Off: the phone scan ignores PDF files and the library hides the ones already found, " +
        "so certificates, bills and manuals stay out. Nothing is deleted.",
        prefs.showPdfs,
    ) { on ->
        prefs.set("showPdfs", on)
        // Only switching PDFs on starts a scan, so PDF files skipped while the setting was off can
        // be found; switching off needs no scan.
        if (on) Scanner.start(context)
    }
    SwitchRow(
        "Word search inside PDFs",
        "Off: the search button is hidden when a PDF is open.",
        prefs.pdfSearch,
    ) { on -> prefs.set("pdfSearch", on) }
    // A change restarts the lookup worker and reschedules its periodic run, so the new network
    // rule is applied.
    SwitchRow(
        "Look up categories on Wi-Fi only",
        "Each book needs one or two small internet lookups.",
        prefs.wifiOnly,
    ) { on -> prefs.set("wifiOnly", on); LookupWorker.start(context, true); LookupWorker.schedulePeriodic(context) }

    // The database work runs on the IO dispatcher, so the toast appears before the reset has
    // finished.
    TextButton(onClick = {
        scope.launch(Dispatchers.IO) {
            AppDb.get(context).books().resetLookups()
            // The worker starts only after resetLookups returns, so it runs against the cleared
            // lookups.
            LookupWorker.start(context, true)
        }
        Actions.toast(context, "Looking every book up again (your own category changes are kept)")
    }) { Text("Look up every book again") }

    // remember reads prefs only on the first composition; after that the field keeps its own copy.
    var gbKey by remember { mutableStateOf(prefs.str("gbKey")) }
    // Every keystroke is trimmed, saved and starts the worker, so pasting " abc " stores "abc" and
    // spaces cannot be typed.
    OutlinedTextField(
        value = gbKey,
        onValueChange = { v -> gbKey = v.trim(); prefs.set("gbKey", gbKey); LookupWorker.start(context) },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text("Google Books API key (optional)") },
        singleLine = true,
    )
    // The note about a built-in key shows only when BuildConfig has a non-blank key and the field
    // is blank; typing any key shows the general text instead.
    Text(
        if (BuildConfig.GOOGLE_BOOKS_KEY.isNotBlank() && gbKey.isBlank())
            "A key is already built into this copy of the app."
        else
            "Google only answers category lookups that carry a key. With a free key, " +
            "Shelfmark also uses Google Books to sharpen sub-categories (about 500 books a day).",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Beside the Google Books key: the Hardcover token finds series. Stored trimmed like the key;
    // a changed token clears the mark of a refused one and starts the lookup worker, which tries it.
    var hcToken by remember { mutableStateOf(prefs.str("hcToken")) }
    OutlinedTextField(
        value = hcToken,
        onValueChange = { v -> hcToken = v.trim(); prefs.set("hcToken", hcToken); prefs.set("hcTokenBad", false); LookupWorker.start(context) },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text("Hardcover API token (optional)") },
        singleLine = true,
    )
    Text(
        "With a Hardcover token, Shelfmark also finds which series a book belongs to and its place in it.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
