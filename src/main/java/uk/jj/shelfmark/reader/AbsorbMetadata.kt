package uk.jj.shelfmark.reader

import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import uk.jj.shelfmark.data.Book

/**
 * Merges online metadata into the stored book under [saveLock] and
 * publishes the result to the reader state on the main thread.
 */
private suspend fun ReaderActivity.absorbMetadata(b: Book, title: String, author: String, meta: JSONObject) {
  saveLock.withLock {
  // Re-read latest row under the lock so we don't overwrite concurrent saves.
  val latest = db.books().byId(b.id) ?: return@withLock
  var changed = latest
  // Only overwrite a title/author that were NOT already sourced from the
  // file (metaFromFile). Filename-fallback titles (no real metadata) ARE
  // still replaceable by absorb, since the file had no author to preserve.
  if (!changed.metaFromFile && title.isNotBlank() && author.isNotBlank()
      && !title.equals(File(changed.fileName).nameWithoutExtension, ignoreCase = true)) {
    changed = changed.copy(title = title, author = author, metaFromFile = true)
    // Only catSource 0 or 1 has its category reset with the new title; higher sources keep their
    // category.
    if (changed.catSource <= 1) changed = changed.copy(catPath = "", catSource = 0)
  }
  // Description, series and subjects are only filled in where blank.
  if (changed.description.isBlank()) {
    val html = meta.optString("description")
    val tagRe = Pattern.compile("<[^>]+>")
    // Tags become spaces so adjacent words stay apart: "<b>A</b>B" gives " A B". A missing
    // description gives "", which stays blank.
    val text = tagRe.matcher(html).replaceAll(" ").take(4000)
    changed = changed.copy(description = text)
  }
  if (changed.series.isBlank() && meta.optString("series").isNotBlank()) {
    changed = changed.copy(series = meta.optString("series"),
      seriesIndex = meta.optString("seriesIndex").toDoubleOrNull() ?: changed.seriesIndex)
  }
  val subj = meta.optJSONArray("subjects")
  if (subj != null && changed.subjects.isBlank()) {
    // Entries are joined one per line, and the 2000-char cap can cut the last entry short.
    val sb = (0 until subj.length()).joinToString("\n") { subj.optString(it) }
    changed = changed.copy(subjects = sb.take(2000))
  }
  db.books().update(changed)
  withContext(Dispatchers.Main) { st.book = changed }
  }
}
