package uk.jj.shelfmark.ui

import androidx.activity.result.ActivityResult

/**
 * Activity result callback that holds the screen state it was built with and passes all of it,
 * plus each result, to moreScreensOnActivityResult.
 */
internal class ActivityResultHandler(
    private val activity: android.app.Activity,
    private val state: androidx.compose.runtime.MutableState<kotlinx.coroutines.flow.Flow<*>>,
    private val prefs: uk.jj.shelfmark.data.Prefs,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showImportReview: androidx.compose.runtime.MutableState<
        List<uk.jj.shelfmark.data.BookImporter.ExtractedCover>?,
    >,
    private val showCloudPicker: androidx.compose.runtime.MutableState<Boolean>,
) : (ActivityResult) -> Unit {

    override operator fun invoke(result: ActivityResult) {
        return moreScreensOnActivityResult(activity, state, prefs, context, scope, showImportReview, showCloudPicker, result)
    }
}
