/*
 * Builds the settings page as one scrolling column of headed sections, each drawn by its own
 * section object or composable. The three file pickers are registered here, once per screen. Their
 * results start the backup export, backup import or font import on the IO dispatcher with the
 * application context. The same fontTick state is handed to both importFont and
 * FontSettingsSection. AllFilesRow checks the all-files permission again each time the screen
 * resumes.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.jj.shelfmark.data.Prefs
import uk.jj.shelfmark.scan.Scanner

/**
 * The settings screen: library, backup, reading fonts, reading themes and voices. It registers the
 * three file pickers its sections launch (backup export and import, font import).
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The background jobs get the application context so they do not hold a reference to the
    // activity.
    val app = context.applicationContext
    val prefs = remember { Prefs.get(context) }
    val scope = rememberCoroutineScope()
    val scan by Scanner.state.collectAsState()
    // A single counter state, starting at 0, shared by the font import and the font section.
    val fontTick = remember { mutableIntStateOf(0) }
    // In each picker a null uri means the user backed out, and nothing runs.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { exportBackup(app, uri) }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { importBackup(app, uri) }
    }
    val font = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { importFont(app, uri, fontTick) }
    }
    Scaffold(topBar = { Top("Settings", onBack) }) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Heading("Library", first = true)
            SettingsSectionContent(context, prefs, scope, scan)
            AllFilesRow(context)
            Heading("Backup")
            // A new section object is created on every recomposition, and Content runs with that
            // object as its receiver.
            with(BackupSettingsSection(export, import)) { Content() }
            Heading("Reading fonts")
            with(FontSettingsSection(font, fontTick, context, prefs)) { Content() }
            Heading("Reading themes")
            with(ReaderThemeSettings(prefs)) { Content() }
            Heading("Read aloud")
            with(VoiceSettingsSection(prefs)) { Content() }
        }
    }
}

@Composable
private fun Heading(text: String, first: Boolean = false) {
    // Every heading except the first has a divider 20dp above it, then 16dp of space before its
    // text.
    if (!first) HorizontalDivider(Modifier.padding(top = 20.dp))
    Text(text, Modifier.padding(top = 16.dp, bottom = 6.dp), style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary)
}

/** All-files access lets the scan find books anywhere on the phone; Android's own page changes it. */
@Composable
private fun AllFilesRow(context: Context) {
    // 1 means granted and 0 means not. It starts at 0 until the first resume reads the real
    // answer.
    val granted = remember { mutableIntStateOf(0) }
    // Read again on every return, since the answer is given on Android's settings page.
    LifecycleResumeEffect(Unit) {
        granted.intValue = if (Environment.isExternalStorageManager()) 1 else 0
        OnPauseOrDisposeResult(this)
    }
    // The switch only shows the permission. Tapping it opens Android's settings page instead of
    // changing anything here, and the resume check updates the switch on return.
    SwitchRow(
        "Access to all files",
        "Lets the phone scan find books in every folder. Shelfmark only reads book files.",
        granted.intValue == 1,
    ) { openAllFilesAccessSettings(context) }
}
