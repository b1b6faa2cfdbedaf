package uk.jj.shelfmark.reader

import android.content.Context
import android.view.View

import org.json.JSONArray

/** Two one-argument lambdas sharing one class; [kind] picks which one runs. */
class ViewOrArrayItem(
    val kind: Int,
    val captured: Any?,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        // Only 0 selects the view branch; any other kind casts captured to JSONArray and arg to
        // Int.
        0 -> viewFactory(captured as View, arg as Context)
        else -> arrayElement(captured as JSONArray, arg as Int)
    }
}

// Hands back the captured view for the given context.
private fun viewFactory(view: View, context: Context): View = view

private fun arrayElement(array: JSONArray, index: Int): Any = array.get(index)
