/*
 * Limits reads from a wrapped InputStream to a byte budget and returns -1 once it is spent;
 * closing closes the wrapped stream.
 */
package uk.jj.shelfmark.reader

import java.io.InputStream

internal class BoundedStream(private val input: InputStream, private var left: Long) : InputStream() {
  override fun read(): Int {
    if (left <= 0) return -1
    return input.read().also { if (it >= 0) left-- }
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (left <= 0) return -1
    // For example, len 8192 with left 100 requests only 100 bytes.
    val n = input.read(b, off, minOf(len.toLong(), left).toInt())
    if (n > 0) left -= n
    return n
  }

  override fun close() = input.close()
}
