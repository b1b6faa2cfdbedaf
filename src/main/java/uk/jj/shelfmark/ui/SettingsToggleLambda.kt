package uk.jj.shelfmark.ui

class SettingsToggleLambda(
    private val prefs: uk.jj.shelfmark.data.Prefs,
    private val context: android.content.Context,
    private val variant: Int,
) : (Boolean) -> Any? {
    /**
     * Variant 0 selects the first toggle; any other value selects the second.
     */
    override fun invoke(p1: Boolean): Any? = when (variant) {
        0 -> SettingsToggles.toggleFirst(prefs, context, p1)
        else -> SettingsToggles.toggleSecond(prefs, context, p1)
    }
}
