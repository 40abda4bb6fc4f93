package kon.lexer

/**
 * Parses a captured [IntegerRun] into an [IntScanResult]: validates
 * underscore placement, rejects leading zeros and out-of-range values, and
 * widens an unsuffixed literal outside the Int range to Long. Returns null
 * on error, reporting a diagnostic for every error except empty digit text.
 */
internal fun parseIntegerRun(
    run: IntegerRun,
    startLine: Int,
    startColumn: Int,
    reportError: (line: Int, column: Int, detail: String) -> Unit,
): IntScanResult? {
    fun isValidDigit(c: Char): Boolean = when (run.base) {
        2 -> isBinaryDigit(c)
        10 -> isDecimalDigit(c)
        16 -> isHexDigit(c)
        else -> false
    }

    val text = run.text
    if (text.isEmpty()) return null

    // Validate underscore placement.
    for (index in text.indices) {
        if (text[index] == '_') {
            // Underscore neighbours count as valid, so runs like 1__0 pass and only leading or
            // trailing underscores fail.
            val leftIsDigit = index > 0 && (isValidDigit(text[index - 1]) || text[index - 1] == '_')
            val rightIsDigit = index < text.lastIndex && (isValidDigit(text[index + 1]) || text[index + 1] == '_')
            if (!leftIsDigit || !rightIsDigit) {
                reportError(startLine, startColumn, "underscore must sit between digits")
                return null
            }
        }
    }

    // Decimal leading zeros are rejected (`0` alone is the sole exception).
    if (run.base == 10 && text.length > 1 && text[0] == '0') {
        reportError(startLine, startColumn, "leading zeros are not allowed")
        return null
    }

    // The sign goes in before parsing so the most negative Long, whose magnitude exceeds
    // Long.MAX_VALUE, still parses.
    val clean = buildString {
        if (run.negative) append('-')
        for (c in text) if (c != '_') append(c)
    }
    val value = clean.toLongOrNull(run.base)
    if (value == null) {
        reportError(startLine, startColumn, "integer literal is out of range")
        return null
    }

    return if (run.longSuffix) {
        IntScanResult(value, isLong = true, unsuffixed = false)
    } else {
        // An unsuffixed value such as 2147483648 becomes Long but stays marked unsuffixed.
        if (value in Int.MIN_VALUE..Int.MAX_VALUE) {
            IntScanResult(value, isLong = false, unsuffixed = true)
        } else {
            IntScanResult(value, isLong = true, unsuffixed = true)
        }
    }
}
