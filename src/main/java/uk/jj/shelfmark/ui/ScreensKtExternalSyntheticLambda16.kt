/*
 * Holds the arguments of one of two restart bodies in shared slots and replays them when invoked
 * with a composer and an Int. Each constructor fixes classId and decides which slot gets which
 * argument, so invoke can cast the slots back to the types that body needs.
 */
package uk.jj.shelfmark.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/** Composable restart callback; [classId] selects which body runs. */
class ScreensKtExternalSyntheticLambda16 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val leading: Any?
    val title: String
    val content: Any?
    val subtitle: String
    val flag: Boolean
    val trailing: Any?
    val changed: Int

    /**
     * Session row form: icon goes to leading, the AnnotatedString to content and the modifier to
     * trailing, and classId 1 later sends them to restartSessionRow.
     */
    constructor(
        icon: ImageVector,
        title: String,
        value: AnnotatedString,
        subtitle: String,
        flag: Boolean,
        modifier: Modifier,
        changed: Int
    ) {
        classId = 1
        leading = icon
        this.title = title
        content = value
        this.subtitle = subtitle
        this.flag = flag
        trailing = modifier
        this.changed = changed
    }

    /**
     * Dialog form: text goes to leading, onChange to content and onDismiss to trailing, and
     * classId 0 later sends them to restartConfirmCheckDialog.
     */
    constructor(
        title: String,
        subtitle: String,
        text: String,
        onChange: Function1<*, *>,
        flag: Boolean,
        onDismiss: Function0<*>,
        changed: Int
    ) {
        classId = 0
        this.title = title
        this.subtitle = subtitle
        leading = text
        content = onChange
        this.flag = flag
        trailing = onDismiss
        this.changed = changed
    }

    /**
     * Only the two constructors set classId, to 0 or 1, and each slot is cast back to the type its
     * constructor stored there.
     */
    override fun invoke(composerArg: Any?, forceArg: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val function = trailing as Function0<*>
                val i = changed
                restartConfirmCheckDialog(title, subtitle, leading as String, content as Function1<*, *>,
                    flag, function, i, composer, intValue)
            }
            else -> {
                val composer = composerArg as Composer
                val intValue = forceArg as Int
                val modifier = trailing as Modifier
                val i = changed
                restartSessionRow(leading as ImageVector, title, content as AnnotatedString, subtitle,
                    flag, modifier, i, composer, intValue)
            }
        }
    }
}
