package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import uk.jj.shelfmark.data.Prefs

/**
 * The voice category's content in the settings screen: the shared
 * [VoiceSettings] body with its default options.
 */
internal class VoiceSettingsSection(
    private val prefs: Prefs
) {

    /**
     * Declared on ColumnScope so the body lays out inside the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        VoiceSettings(prefs)
    }

}
