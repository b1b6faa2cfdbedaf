package uk.jj.shelfmark.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.jj.shelfmark.data.Book

// Shared no-argument callback; kind selects which action runs.
internal class BookmarkOrSwatchTap(
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: State<*>,
    private val kind: Int,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (kind) {
            // The arguments must come in the order this kind expects, or a cast throws. The
            // generic type arguments are not checked at runtime.
            0 -> bookmarkCurrentPage(arg0 as PdfFastActivity, arg1 as Book, arg2 as List<Float>, arg3 as State<Int>)
            else -> applyColorEdit(arg0 as String, arg1 as MutableState<*>, arg2 as MutableState<*>, arg3 as MutableState<*>)
        }
    }
}
