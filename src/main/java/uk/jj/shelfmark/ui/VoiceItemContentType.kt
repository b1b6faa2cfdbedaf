/*
 * Turns a per-label content type function into a lookup by index over items.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.reader.VoiceNames

internal class VoiceItemContentType(private val contentType: (VoiceNames.Label) -> Any?, private val items: List<VoiceNames.Label>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
