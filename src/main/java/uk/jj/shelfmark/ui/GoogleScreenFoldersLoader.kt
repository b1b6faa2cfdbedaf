/*
 * Supplies a suspending function value that gets a token from GoogleAuth and passes it, with the
 * id of the top stack entry, to DriveApi.folders.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.jj.shelfmark.drive.DriveApi
import uk.jj.shelfmark.drive.DriveFile
import uk.jj.shelfmark.drive.GoogleAuth

// Loads the subfolders of the folder at the top of the stack.
internal class GoogleScreenFoldersLoader(
    private val context: Context, private val stackState: MutableState<List<Pair<String, String>>>
) : suspend (CoroutineScope) -> List<DriveFile> {
    override suspend fun invoke(scope: CoroutineScope): List<DriveFile> {
        val token = GoogleAuth.token(context)
        val top = stackState.value.last()
        // An empty stack makes last() throw.
        return DriveApi.folders(token, top.first)
    }
}
