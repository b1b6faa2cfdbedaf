/*
 * Shows the collections list under a top bar with an add button, and hosts two dialogs driven by
 * shared state: one for naming a new collection and one confirming the deletion of a collection
 * picked in the list. The list and the per-collection counts come from two database flows, which
 * show as empty until their first values arrive. The child buttons open and close these dialogs by
 * writing the MutableState holders created here.
 */
package uk.jj.shelfmark.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.BookCollection

/** The collections list: counts, an add dialog, a delete confirmation; a row opens its books. */
@Composable
fun CollectionsScreen(onNavigate: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { AppDb.get(context) }
    // The flows are remembered so that recomposition keeps collecting the same flow instead of
    // restarting on a new one.
    val list = remember { db.collections().watch() }.collectAsState(emptyList())
    val counts = remember { db.collections().counts() }.collectAsState(emptyList())
    val adding = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // A null value means no delete dialog is shown; a list row sets it and the dialog's buttons
    // clear it.
    val deleting = remember { mutableStateOf<BookCollection?>(null) }
    Scaffold(topBar = { Top("Collections", onBack) { CollectionsAddButton(adding) } }) { pad ->
        CollectionsList(list, counts, deleting, { CollectionNavigateAction(onNavigate, it)() }, pad)
    }
    if (adding.value) AlertDialog(
        onDismissRequest = { adding.value = false },
        confirmButton = { CollectionsAddConfirmButton(name, adding, scope, context) },
        dismissButton = { CollectionsAddCancelButton(adding) },
        title = { Text("New collection") },
        text = { CollectionsNameField(name) },
    )
    // The dialog title and the delete button both use the captured snapshot c.
    deleting.value?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { ConfirmDeleteCollectionButton(scope, context, c, deleting)() },
            dismissButton = { CancelCollectionDeleteButton(deleting)() },
            title = { Text("Delete the collection ${c.name}?") },
            text = { Text("Its books stay in the library.") },
        )
    }
}
