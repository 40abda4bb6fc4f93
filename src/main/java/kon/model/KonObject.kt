/*
 * Object value: an optional type name, properties in list order, and optional KDoc text.
 */
package kon.model

data class KonObject(
    val typeName: String?,
    val properties: List<KonProperty>,
    val kdoc: String? = null,
) : KonValue
