package uk.jj.shelfmark.reader

/**
 * One sentence-sized TTS unit. [mark] is the id of the text node holding the sentence; it may be
 * null.
 */
data class Sentence(
    val mark: String?,
    val text: String,
    /** Unique id; taken from a running counter when none is given. */
    val id: String = (++counter).toString(),
) {
    /**
     * Generated ids count up from 1 across every Sentence created in the process.
     */
    companion object {
        private var counter = 0L
    }
}
