package uk.jj.shelfmark.ui

/**
 * Restarts a composable that takes a single callback and its captured change flags.
 */
internal class ComposeSlotLambda(
    private val function: () -> Unit,
    private val changed: Int,
) : (androidx.compose.runtime.Composer?, Int) -> Unit {

    /**
     * changed stays as captured at construction; flags come from the composer on each restart.
     */
    override operator fun invoke(c: androidx.compose.runtime.Composer?, flags: Int) {
        return moreScreensSlot0(function, changed, c, flags)
    }
}
