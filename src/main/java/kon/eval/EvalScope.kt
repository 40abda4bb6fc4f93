package kon.eval

import kon.model.KonProperty

/**
 * The resolution scope a string literal is evaluated in: the properties
 * visible at the point the string appears. [parent] is the enclosing object's
 * scope, or `null` at a root. A property becomes visible only once its own
 * value has been evaluated, in source order.
 */
internal class EvalScope(
    val parent: EvalScope?,
    val properties: List<KonProperty>,
)
