package uk.jj.shelfmark.reader

import androidx.compose.runtime.Composer

// Recomposes a text-taking composable with its saved change flags.
class ReaderOptionsLambda9(
    private val text: String,
    private val changed: Int,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Any classId other than 0 or 1 recomposes the screen label. Text and flags pass through
     * unchanged.
     */
    override fun invoke(p1: Composer, p2: Int) = when (classId) {
        0 -> recomposeLabel(text, changed, p1, p2)
        1 -> recomposeTitle(text, changed, p1, p2)
        else -> recomposeScreenLabel(text, changed, p1, p2)
    }
}
