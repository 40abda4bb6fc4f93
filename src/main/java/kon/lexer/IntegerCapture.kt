package kon.lexer

/**
 * Captures one integer-shaped numeric run — optional unary `-`, a
 * decimal/`0x`/`0b` base prefix, underscore-bearing digit text and an
 * optional `L`/`l` suffix. Returns null (rewinding to the run's start) when
 * the run belongs to a float literal instead: a `.` continues it, or in
 * decimal an `e`/`E`/`f`/`F`; a leading `.` means no integer part, and a
 * unary `-` followed by a `.` is left to the float scanner as well.
 */
internal fun captureIntegerRun(
    cursor: SourceCursor,
    reportError: (line: Int, column: Int, detail: String) -> Unit,
): IntegerRun? {
    val startIndex = cursor.index
    val startLine = cursor.line
    val startColumn = cursor.column

    if (cursor.current == '.') return null
    if (cursor.current == '-' && cursor.peek() == '.') return null

    // Consume the unary minus.
    var negative = false
    if (cursor.current == '-') {
        val next = cursor.peek()
        // A minus with no digit after it is reported, and only the minus is consumed.
        if (next != null && isDecimalDigit(next)) {
            cursor.advanceScalar()
            negative = true
        } else {
            reportError(startLine, startColumn, "- must be followed by a digit")
            cursor.advanceScalar()
            return null
        }
    }

    // Detect the base prefix, defaulting to decimal.
    var base = 10
    // The prefix needs a following x or b; a lone 0 stays decimal.
    if (cursor.current == '0') {
        val second = cursor.peek()
        if (second == 'x' || second == 'X') {
            base = 16
            cursor.advanceScalar(); cursor.advanceScalar()
        } else if (second == 'b' || second == 'B') {
            base = 2
            cursor.advanceScalar(); cursor.advanceScalar()
        }
    }

    val digits = munchBaseDigits(cursor, base)

    if (base != 10 && digits.isEmpty()) {
        // Missing digits after a numeric prefix: report it, then swallow the
        // rest of the ASCII word so its tail is not lexed as its own token.
        reportError(startLine, startColumn, "missing digits after the numeric prefix")
        while (!cursor.atEnd) {
            val c = cursor.current
            if (c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' || c == '_') {
                cursor.advanceScalar()
            } else {
                return null
            }
        }
        return null
    }

    // The suffix is accepted in every base.
    val hasLongSuffix = !cursor.atEnd && (cursor.current == 'L' || cursor.current == 'l')
    if (hasLongSuffix) {
        cursor.advanceScalar()
    }

    // A `.`, or in decimal an exponent letter or float suffix, following an
    // unsuffixed run means the run is the start of a float literal.
    if (!hasLongSuffix && !cursor.atEnd) {
        val c = cursor.current
        // Hex leaves out e, E, f and F because they are hex digits there.
        if (c == '.' || (base == 10 && (c == 'e' || c == 'E' || c == 'f' || c == 'F'))) {
            // The rewind reaches back before any minus, so the float scanner sees the whole
            // literal.
            cursor.rewindTo(startIndex, startLine, startColumn)
            return null
        }
    }

    // The text holds neither prefix nor sign; the sign travels in negative.
    return IntegerRun(
        text = digits.toString(),
        negative = negative,
        base = base,
        longSuffix = hasLongSuffix,
    )
}
