package uk.jj.shelfmark.ui

/**
 * Passes the value fixed at construction to moreScreensToggle on every call.
 */
internal class ToggleLambda(
    private val onChange: (Boolean) -> Unit,
    private val value: Boolean,
) : () -> Unit {

    override fun invoke() {
        return moreScreensToggle(onChange, value)
    }
}
