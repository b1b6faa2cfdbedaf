package uk.jj.shelfmark.scan

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import uk.jj.shelfmark.data.AppDb
import uk.jj.shelfmark.data.Book
import uk.jj.shelfmark.data.Prefs

/**
 * Installs the bundled starter library once: copies the books listed in the asset index into
 * the books folder, scans them in, and gives each one the category from the index.
 */
object Preload {
    private const val VERSION = 1

    suspend fun installIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        val prefs = Prefs.get(context)
        // Raising VERSION above the stored value makes the install run again on existing installs.
        if (prefs.int("preloadVersion", 0) >= VERSION) return@withContext

        val index = try {
            context.assets.open("books/index.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        } ?: return@withContext
        val root = try { JSONArray(index) } catch (e: Exception) { return@withContext }

        val installed = mutableListOf<Pair<File, String>>()
        val dir = try { Scanner.booksDir(context) } catch (e: Exception) { return@withContext }
        try {
            for (i in 0 until root.length()) {
                val o = root.getJSONObject(i)
                val name = o.getString("file")
                val target = File(dir, name)
                // Files already present are kept, so a retry after a partial install does not copy
                // them again.
                if (!target.exists()) {
                    // Copied under another name first, so a copy cut short never stands as the book.
                    val part = File(dir, "$name.part")
                    context.assets.open("books/$name").use { input ->
                        part.outputStream().use { input.copyTo(it) }
                    }
                    if (!part.renameTo(target)) throw IOException("Could not install $name")
                }
                installed += target to o.getString("category")
            }
        } catch (e: Exception) {
            // A broken entry or asset stops the install; the version stays unset so it is retried on the next call.
            return@withContext
        }
        // Saved before scanning, so a failed scan does not repeat the copy. Scan errors are
        // ignored and categories are still applied to whatever was registered.
        prefs.set("preloadVersion", VERSION)

        runCatching { Scanner.scan(context) }

        // Give each starter its category from the index, unless its category source is 9.
        val dao = AppDb.get(context).books()
        val now = System.currentTimeMillis()
        for ((file, category) in installed) {
            val b = dao.byPath(file.absolutePath) ?: continue
            if (b.catSource == Book.CAT_MANUAL) continue
            dao.update(b.copy(catPath = category, catSource = Book.CAT_BUILTIN, catAt = now))
        }
    }
}
