package uk.jj.shelfmark.ui

import uk.jj.shelfmark.data.AnnotationWithBook

internal class NotesExportToast(
    private val context: android.content.Context,
    private val shown: List<AnnotationWithBook>,
) {
    /**
     * The count is the number of items passed in, shown once they are written.
     */
    fun show() {
        Actions.toast(context, "Exported ${shown.size} items")
    }
}
