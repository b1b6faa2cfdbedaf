/*
 * A text button that closes the add-collection dialog by setting the shared adding flag to false.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CollectionsAddCancelButton(adding: MutableState<Boolean>) = TextButton({ adding.value = false }) { Text("Cancel") }
