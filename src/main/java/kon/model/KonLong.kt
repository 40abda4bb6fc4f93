/*
 * Wraps a 64-bit integer as one variant of the KonValue hierarchy.
 */
package kon.model

data class KonLong(val value: Long) : KonValue
