/*
 * Wraps an Int with an unsuffixed flag; equivalence ignores the flag, comparing value alone.
 */
package kon.model

data class KonInt(val value: Int, val unsuffixed: Boolean = true) : KonValue
