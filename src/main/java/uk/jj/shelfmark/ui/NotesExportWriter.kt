/*
 * Turns the given annotations into a plain-text notes export and writes it as UTF-8 to the given
 * content URI. write builds the whole text first, then writes it, then switches to the main
 * dispatcher to show either the count toast or a failure message.
 */
package uk.jj.shelfmark.ui

import kotlin.math.roundToInt
import uk.jj.shelfmark.data.AnnotationWithBook

internal class NotesExportWriter(
    private val context: android.content.Context,
    private val shown: List<AnnotationWithBook>,
    private val uri: android.net.Uri,
) {
    suspend fun write() {
        val text = buildExportText(shown)
        // The count is shown only when the file was written; a failure is reported instead.
        val written = runCatching {
            // A null stream and any thrown exception both end as null, so written is true only
            // once the bytes are written.
            context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }.getOrNull() != null
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            if (written) NotesExportToast(context, shown).show()
            else Actions.toast(context, "The notes could not be exported")
        }
    }

    private fun buildExportText(shown: List<AnnotationWithBook>): String {
        val sb = StringBuilder()
        sb.append("Shelfmark notes and highlights\n\n")
        // Books keep their first-appearance order; the same title and author share one section,
        // and a blank author leaves the title alone.
        val groups = shown.groupBy { ab ->
            val t = ab.title ?: "Unknown book"
            val a = ab.author
            if (a.isNullOrBlank()) t else "$t - $a"
        }
        for ((bookName, items) in groups) {
            sb.append("== $bookName ==\n\n")
            val sorted = items.sortedWith(ProgressComparator())
            for (ab in sorted) {
                val a = ab.a
                if (a.kind == "bookmark") sb.append("[Bookmark] ")
                sb.append(a.text.trim())
                sb.append("\n")
                sb.append("   (")
                // A progress of 0.456 gives "46%", which is never blank, so the filter only drops
                // a missing chapter: "(Chapter 3, 46%)" or "(46%)".
                val parts = listOf(a.chapter, "${(a.progress * 100).roundToInt()}%").filter { !it.isNullOrBlank() }
                sb.append(parts.joinToString(", "))
                sb.append(")\n")
                val note = a.note
                if (!note.isNullOrBlank()) {
                    sb.append("   Note: ")
                    sb.append(note.trim())
                    sb.append("\n")
                }
                sb.append("\n")
            }
        }
        return sb.toString()
    }
}
