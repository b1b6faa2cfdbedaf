/*
 * Renders a text button that flips a shared boolean state between listing only voices in the
 * device's default language and listing all of them.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

internal class VoiceSettingsOtherLanguages(
    private val allLanguages: MutableState<Boolean>,
    private val others: Int,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,

    ) {
        TextButton(
            onClick = remember { { allLanguages.value = !allLanguages.value } },
            modifier = Modifier.padding(top = 4.dp),
        ){
            // The label names the default locale's language while everything is shown; otherwise
            // it shows the count passed in as others, for example "Show other languages (12)".
            Text(
                if (allLanguages.value)
                    "Show only ${Locale.getDefault().displayLanguage}"
                else
                    "Show other languages ($others)",
            )
        }
    }
}
