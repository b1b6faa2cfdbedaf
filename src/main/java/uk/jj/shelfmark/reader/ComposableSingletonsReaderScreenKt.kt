package uk.jj.shelfmark.reader

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.core.app.NavUtils

/**
 * Every member is a val of a singleton object, so each lambda is built once, when the object is
 * first accessed. The same instance is then returned on every later use.
 */
object `ComposableSingletons$ReaderScreenKt` {
    /**
     * Function3 entries take one extra leading argument before the Composer and Int that Function2
     * entries take. Callers must pass a value there even though it is typed Any?.
     */
    internal val lambda_1: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(52818241, `ComposableSingletons$ReaderScreenKt$1`.INSTANCE, false)

    /**
     * The body class suffix does not follow the lambda_N number. lambda_2 uses $12 and lambda_10
     * uses $2, so find each body by the class it names, not by position.
     */
    internal val lambda_2: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(1772441305, `ComposableSingletons$ReaderScreenKt$12`.INSTANCE, false)

    internal val lambda_3: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(1874455516, `ComposableSingletons$ReaderScreenKt$18`.INSTANCE, false)

    /**
     * This is the first Function2 entry. Changing its type to Function3 would break every call
     * site that passes only a Composer and an Int.
     */
    internal val lambda_4: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-1923185028, `ComposableSingletons$ReaderScreenKt$19`.INSTANCE, false)

    internal val lambda_5: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(590975291, `ComposableSingletons$ReaderScreenKt$20`.INSTANCE, false)

    internal val lambda_6: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(589140925, `ComposableSingletons$ReaderScreenKt$21`.INSTANCE, false)

    internal val lambda_7: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(242656898, `ComposableSingletons$ReaderScreenKt$22`.INSTANCE, false)

    internal val lambda_8: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-380612110, `ComposableSingletons$ReaderScreenKt$23`.INSTANCE, false)

    internal val lambda_9: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-902911957, `ComposableSingletons$ReaderScreenKt$24`.INSTANCE, false)

    /**
     * No two entries here share the same first argument.
     */
    internal val lambda_10: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-1537534394, `ComposableSingletons$ReaderScreenKt$2`.INSTANCE, false)

    internal val lambda_11: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-185890205, `ComposableSingletons$ReaderScreenKt$3`.INSTANCE, false)

    internal val lambda_12: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-889753180, `ComposableSingletons$ReaderScreenKt$4`.INSTANCE, false)

    internal val lambda_13: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-1330060943, `ComposableSingletons$ReaderScreenKt$5`.INSTANCE, false)

    internal val lambda_14: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(1419378542, `ComposableSingletons$ReaderScreenKt$6`.INSTANCE, false)

    internal val lambda_15: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(1351369995, `ComposableSingletons$ReaderScreenKt$7`.INSTANCE, false)

    internal val lambda_16: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-940332585, `ComposableSingletons$ReaderScreenKt$8`.INSTANCE, false)

    // Play-arrow icon without a content description
    internal val lambda_17: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-1872036812, @Composable { Icon(NavUtils.getPlayArrow(), null) }, false)

    internal val lambda_18: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(534902546, `ComposableSingletons$ReaderScreenKt$10`.INSTANCE, false)

    internal val lambda_19: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-1182029898, `ComposableSingletons$ReaderScreenKt$11`.INSTANCE, false)

    internal val lambda_20: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(2095627433, `ComposableSingletons$ReaderScreenKt$13`.INSTANCE, false)

    internal val lambda_21: Function3<Any?, Composer, Int, Any?> =
        ComposableLambdaImpl(-35723289, `ComposableSingletons$ReaderScreenKt$14`.INSTANCE, false)

    internal val lambda_22: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(922302338, `ComposableSingletons$ReaderScreenKt$15`.INSTANCE, false)

    internal val lambda_23: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(-1532094236, `ComposableSingletons$ReaderScreenKt$16`.INSTANCE, false)

    internal val lambda_24: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(319361812, `ComposableSingletons$ReaderScreenKt$17`.INSTANCE, false)

}
