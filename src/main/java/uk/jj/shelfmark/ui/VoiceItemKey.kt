/*
 * Adapts a per-label key function to the index-based key parameter that lazy list builders take.
 */
package uk.jj.shelfmark.ui

import uk.jj.shelfmark.reader.VoiceNames

// Maps an item index to the key of the voice at that position.
internal class VoiceItemKey(private val key: (VoiceNames.Label) -> Any?, private val items: List<VoiceNames.Label>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
