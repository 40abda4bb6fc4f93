package kon.lexer

/** One numeric run captured by the integer scanner, not yet value-parsed. */
internal class IntegerRun(
    /** The digit text with underscores preserved. */
    val text: String,
    /** Whether a unary `-` preceded the digits. */
    val negative: Boolean,
    /** The numeric base detected from the prefix (2, 10, or 16). */
    val base: Int,
    /** True when the run carried a trailing `L`/`l` suffix. */
    val longSuffix: Boolean,
)
