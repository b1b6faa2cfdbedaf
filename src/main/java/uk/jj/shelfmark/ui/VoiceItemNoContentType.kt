/*
 * A content type function that ignores its argument and always returns null.
 */
package uk.jj.shelfmark.ui

internal object VoiceItemNoContentType : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
