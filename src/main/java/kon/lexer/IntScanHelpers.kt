/*
 * ASCII digit tests and digit values for bases 2, 10 and 16.
 */
package kon.lexer

/** Character helpers for integer scanning. */
internal fun isDecimalDigit(c: Char) = c in '0'..'9'

internal fun isHexDigit(c: Char) = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

internal fun isBinaryDigit(c: Char) = c == '0' || c == '1'

/**
 * Assumes a hex digit; any other character takes the uppercase branch.
 */
internal fun charDigitValue(c: Char) = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    else -> c - 'A' + 10
}
