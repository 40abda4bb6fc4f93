/*
 * Wraps a Float as a KON value; equivalence never matches it with a KonDouble.
 */
package kon.model

data class KonFloat(val value: Float) : KonValue
