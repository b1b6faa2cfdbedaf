package uk.jj.shelfmark.reader

class ReaderScreenLambda(
    val activity: ReaderActivity,
    val selection: Selection,
    val classId: Int,
) : Function0<Any> {
    operator override fun invoke(): Any {
        // Any classId other than 0 or 1, including negatives, falls through to the third selection
        // action.
        return when (this.classId) {
            0 -> ReaderScreenLambdas.firstSelectionAction(this.activity, this.selection)
            1 -> ReaderScreenLambdas.secondSelectionAction(this.activity, this.selection)
            else -> ReaderScreenLambdas.thirdSelectionAction(this.activity, this.selection)
        }
    }
}
