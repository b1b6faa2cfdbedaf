package uk.jj.shelfmark.reader

class ReaderOptionsLambda7(
    private val state: ReaderState,
    private val classId: Int,
) : Function0<Any> {
    /**
     * Ids 0 to 11 each pick one handler. Any other value, including negatives, runs onScreenClick,
     * and its result is returned.
     */
    override fun invoke(): Any = when (classId) {
        0 -> onOptionsClick(state)
        1 -> MoreSheet.Item6.onClick(state)
        2 -> ReaderScreenContent.onClick(state)
        3 -> ReaderScreenContent.onDismiss(state)
        4 -> ReaderScreenContent.onBack(state)
        5 -> ReaderScreenContent.onConfirm(state)
        6 -> ReaderScreenContent.onOpen(state)
        7 -> ReaderScreenContent.onClose(state)
        8 -> ReaderScreenContent.Item14.Item3.onClick(state)
        9 -> ReaderScreenContent.Item3.Item12.onDismiss(state)
        10 -> ReaderScreenContent.Item3.Item7.Item1.onClick(state)
        11 -> onOptionsDismiss(state)
        else -> onScreenClick(state)
    }
}
