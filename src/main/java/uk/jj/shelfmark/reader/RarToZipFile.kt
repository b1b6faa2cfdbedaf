/*
 * Wraps a path string in a File and passes it to rarToZip.
 */
package uk.jj.shelfmark.reader

import java.io.File

private suspend fun ReaderActivity.rarToZipFile(path: String) = rarToZip(File(path))
