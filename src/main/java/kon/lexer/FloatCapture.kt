/*
 * Reads the text of a decimal numeric literal into a FloatRun: an optional leading minus, integer
 * digits, an optional fraction and an optional exponent. It also records whether a dot or an
 * exponent was seen, so a plain digit run can be told apart. Malformed forms are reported, the
 * rest of the run is swallowed, and null is returned.
 */
package kon.lexer

// Captures the number's characters. Null means the text at the cursor does
// not start a numeric literal, or a malformed literal was reported
internal fun captureFloatBody(
    cursor: SourceCursor,
    startLine: Int,
    startColumn: Int,
    reportError: (Int, Int, String) -> Unit,
): FloatRun? {
    val startChar = when {
        cursor.atEnd -> '\u0000'
        isDecimalDigit(cursor.current) -> cursor.current
        cursor.current == '.' -> '.'
        cursor.current == '-' -> {
            val next = cursor.peek()
            next?.takeIf { isDecimalDigit(it) || it == '.' } ?: '\u0000'
        }
        else -> '\u0000'
    }
    if (startChar == '\u0000') return null
    val text = StringBuilder()
    var sawDotOrExponent = false
    if (cursor.current == '-') {
        text.append('-')
        cursor.advanceScalar()
    }
    // The radix check looks for an x/X/b/B spelling right after 0
    val afterZero = cursor.peek()
    if (cursor.current == '0' && (afterZero == 'x' || afterZero == 'X' || afterZero == 'b' || afterZero == 'B')) {
        reportError(startLine, startColumn, "hexadecimal floating-point literals are not supported")
        swallowMalformedRun(cursor)
        return null
    }
    // Integer part, then an optional fraction after a single dot
    val integerPart = munchBaseDigits(cursor, 10)
    text.appendDigits(integerPart)
    // A leading dot is allowed, so ".5" captures as ".5". A dot with no digit after it, as in "1."
    // at the end of input, is reported.
    if (!cursor.atEnd && cursor.current == '.') {
        val firstFractionDigit = cursor.peek()
        if (firstFractionDigit != null && isDecimalDigit(firstFractionDigit)) {
            text.append('.')
            cursor.advanceScalar()
            text.appendDigits(munchBaseDigits(cursor, 10))
            sawDotOrExponent = true
        } else {
            reportError(startLine, startColumn, "float literals need digits after the '.'")
            swallowMalformedRun(cursor)
            return null
        }
    }
    // Optional exponent marker, optional sign, then digits
    if (!cursor.atEnd && (cursor.current == 'e' || cursor.current == 'E')) {
        text.append(cursor.current)
        cursor.advanceScalar()
        if (!cursor.atEnd && (cursor.current == '+' || cursor.current == '-')) {
            text.append(cursor.current)
            cursor.advanceScalar()
        }
        // The exponent needs at least one digit after its optional sign, so "1e+" is reported.
        if (!cursor.atEnd && isDecimalDigit(cursor.current)) {
            text.appendDigits(munchBaseDigits(cursor, 10))
            sawDotOrExponent = true
        } else {
            reportError(startLine, startColumn, "incomplete exponent")
            swallowMalformedRun(cursor)
            return null
        }
    }
    // For "-1.5e+3" the text is "-1.5e+3" with the flag true, while for "42" the flag stays false.
    return FloatRun(text.toString(), sawDotOrExponent)
}

private fun StringBuilder.appendDigits(digits: StringBuilder) {
    for (c in digits) append(c)
}
