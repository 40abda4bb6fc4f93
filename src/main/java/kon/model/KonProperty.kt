/*
 * Pairs a property name with its KonValue, plus optional KDoc and source span.
 */
package kon.model

import kon.diagnostics.KonSpan

data class KonProperty(
    val name: String,
    val value: KonValue,
    val kdoc: String? = null,
    val span: KonSpan? = null,
)
