@file:JvmName("IntegerRunKt")

package kon.lexer

/**
 * Munches a run of digits for the decided base — `_` separators included —
 * returning them and advancing the cursor past them.
 */
internal fun munchBaseDigits(cursor: SourceCursor, base: Int): StringBuilder {
    val digits = StringBuilder()
    while (!cursor.atEnd) {
        val c = cursor.current
        val isDigit = when (base) {
            2 -> isBinaryDigit(c)
            10 -> isDecimalDigit(c)
            16 -> isHexDigit(c)
            else -> false
        }
        // Underscores are taken anywhere in the run; their placement is checked later when the run
        // is parsed.
        if (isDigit || c == '_') {
            digits.append(c)
            cursor.advanceScalar()
        } else {
            break
        }
    }
    return digits
}
