/*
 * Wraps a boolean as a KON value; equivalence checks use data-class equality on it.
 */
package kon.model

data class KonBoolean(val value: Boolean) : KonValue
