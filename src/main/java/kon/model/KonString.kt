package kon.model

/**
 * A string value with its templates already resolved; equality compares the text.
 */
data class KonString(val value: String) : KonValue
