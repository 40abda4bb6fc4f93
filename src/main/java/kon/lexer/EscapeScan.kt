/*
 * Decodes the escapes used inside string literals. simpleEscapeCodePoint maps the one-letter
 * forms. scanUnicodeEscape reads either a braced escape of one to six hex digits or a four-digit
 * one, and the four-digit form can be joined with a following low-surrogate escape. Every failure
 * is reported through reportError and yields null.
 */
package kon.lexer

// Simple single-character escapes
internal fun simpleEscapeCodePoint(c: Char): Int? = when (c) {
    'n' -> 0x0A
    'r' -> 0x0D
    't' -> 0x09
    'b' -> 0x08
    '\\' -> 0x5C
    '"' -> 0x22
    '\'' -> 0x27
    '$' -> 0x24
    else -> null
}

/**
 * Expects the cursor on the 'u' after the backslash, and returns the decoded code point, or null
 * once an error has been reported.
 */
internal fun scanUnicodeEscape(
    cursor: SourceCursor,
    escapeLine: Int,
    escapeColumn: Int,
    reportError: (Int, Int, String) -> Unit,
    allowPair: Boolean = false,
): Int? {
    cursor.advanceScalar()
    if (!cursor.atEnd && cursor.current == '{') {
        cursor.advanceScalar()
        var value = 0
        var digitCount = 0
        while (digitCount < 6 && !cursor.atEnd && isHexDigit(cursor.current)) {
            value = value * 16 + charDigitValue(cursor.current)
            digitCount++
            cursor.advanceScalar()
        }
        if (digitCount == 0) {
            reportError(escapeLine, escapeColumn, "unicode escape requires at least one hex digit")
            if (!cursor.atEnd && cursor.current == '}') cursor.advanceScalar()
            return null
        }
        // A seventh hex digit makes the escape too long, so the rest of the run is swallowed.
        if (digitCount == 6 && !cursor.atEnd && isHexDigit(cursor.current)) {
            reportError(escapeLine, escapeColumn, "unicode escapes support at most 6 hex digits")
            swallowMalformedRun(cursor)
            return null
        }
        if (!cursor.atEnd && cursor.current == '}') {
            cursor.advanceScalar()
        } else {
            reportError(escapeLine, escapeColumn, "invalid character in unicode escape")
            swallowMalformedRun(cursor)
            return null
        }
        // Range checks run only after the closing brace is consumed, so a rejected value still
        // leaves the cursor past the escape.
        if (value > 0x10FFFF) {
            reportError(escapeLine, escapeColumn, "unicode escape is out of range")
            return null
        }
        if (value in 0xD800..0xDFFF) {
            reportError(escapeLine, escapeColumn, "unicode escape must not be a surrogate")
            return null
        }
        return value
    }
    // Fixed-width form is four strict hex units
    val unit = fixedUnit(cursor)
    if (unit != null && unit in 0xD800..0xDBFF && allowPair &&
        cursor.startsWith("\\u")
    ) {
        cursor.advanceScalar()
        cursor.advanceScalar()
        val low = fixedUnit(cursor)
        if (low != null && low in 0xDC00..0xDFFF) {
            return 0x10000 + ((unit - 0xD800) shl 10) +
                (low - 0xDC00)
        }
        reportError(escapeLine, escapeColumn, "invalid Unicode scalar escape")
        return null
    }
    if (unit == null || unit in 0xD800..0xDFFF) {
        reportError(escapeLine, escapeColumn, "invalid Unicode scalar escape")
        return null
    }
    return unit
}

/**
 * Reads exactly four hex digits. On a non-hex character it returns null, and the digits read
 * before it stay consumed.
 */
private fun fixedUnit(cursor: SourceCursor): Int? {
    var value = 0
    repeat(4) {
        if (cursor.atEnd || !isHexDigit(cursor.current)) return null
        value = value * 16 + charDigitValue(cursor.current)
        cursor.advanceScalar()
    }
    return value
}
