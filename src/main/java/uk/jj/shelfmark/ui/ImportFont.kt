/*
 * Copies a picked font into the reader's fonts directory when its display name has a font
 * extension, then on the main thread bumps fontTick and shows a toast.
 */
package uk.jj.shelfmark.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.jj.shelfmark.reader.ReaderClient
import java.io.FileOutputStream

/** Imports a reading font. */
internal suspend fun importFont(c: Context, uri: Uri, fontTick: MutableIntState) {
    val name = run {
        var n = "font.ttf"
        c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cur ->
            if (cur.moveToFirst()) n = cur.getString(0) ?: n
        }
        n
    }
    // Only the name is checked: 'Serif.OTF' gives 'otf' and passes, while a dotless name is
    // compared whole and fails.
    val ok = name.substringAfterLast('.', name).lowercase() in setOf("ttf", "otf", "woff", "woff2")
    if (ok) {
        c.contentResolver.openInputStream(uri)?.use { input ->
            val dest = java.io.File(ReaderClient.fontsDir(c), name.replace(Regex("[^A-Za-z0-9 ._-]"), "_"))
            FileOutputStream(dest).use { out -> input.copyTo(out) }
        }
    }
    withContext(Dispatchers.Main) {
        fontTick.intValue += 1
        Actions.toast(c, if (ok) "Font added. Choose it under Font while reading." else "Pick a .ttf or .otf font file")
    }
}
