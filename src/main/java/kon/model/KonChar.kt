package kon.model

/**
 * A KON character value. The stored value is a Unicode code point.
 */
data class KonChar(val codePoint: Int) : KonValue
