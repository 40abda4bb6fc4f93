/*
 * Wraps a Double as a KON value; equivalence never matches it with a KonFloat.
 */
package kon.model

data class KonDouble(val value: Double) : KonValue
