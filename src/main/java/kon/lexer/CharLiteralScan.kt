/*
 * Lexes a character literal: exactly one Unicode scalar, or one escape, between single quotes.
 * Every error is reported at the literal's start and yields null. The rest of the literal is
 * skipped up to its closing quote on the same line, and a line break is never consumed, so the
 * lines that follow lex as usual.
 */
package kon.lexer

// Cursor at `'`; consumes through the closing `'`, returns the code point or null on failure
internal fun scanCharLiteral(
    cursor: SourceCursor,
    startLine: Int,
    startColumn: Int,
    reportError: (Int, Int, String) -> Unit,
): Int? {
    cursor.advanceScalar()
    if (cursor.atEnd || cursor.current == '\r' || cursor.current == '\n') {
        reportError(startLine, startColumn, "unterminated character literal")
        return null
    }
    if (cursor.current == '\'') {
        cursor.advanceScalar()
        reportError(startLine, startColumn, "empty character literal")
        return null
    }
    val codePoint: Int?
    if (cursor.current == '\\') {
        cursor.advanceScalar()
        if (cursor.atEnd || cursor.current == '\r' || cursor.current == '\n') {
            reportError(startLine, startColumn, "unterminated character literal")
            return null
        }
        if (cursor.current == 'u') {
            // A pair of four-digit escapes still forms one scalar.
            codePoint = scanUnicodeEscape(cursor, startLine, startColumn, reportError, allowPair = true)
        } else {
            codePoint = simpleEscapeCodePoint(cursor.current)
            cursor.advanceScalar()
            if (codePoint == null) reportError(startLine, startColumn, "unknown escape sequence")
        }
    } else {
        val scalar = cursor.currentScalar
        // A two-char scalar is a surrogate pair, e.g. D83D DE00 combines to 0x1F600.
        codePoint = if (scalar.length == 2) Character.toCodePoint(scalar[0], scalar[1]) else scalar[0].code
        cursor.advanceScalar()
    }
    if (!cursor.atEnd && cursor.current == '\'') {
        cursor.advanceScalar()
        return codePoint
    }
    // Anything else before the closing quote is one character too many.
    while (!cursor.atEnd && cursor.current != '\'' && cursor.current != '\r' && cursor.current != '\n') {
        cursor.advanceScalar()
    }
    if (!cursor.atEnd && cursor.current == '\'') {
        cursor.advanceScalar()
        // An escape that already failed has been reported once.
        if (codePoint != null) reportError(startLine, startColumn, "character literal must hold exactly one character")
    } else {
        reportError(startLine, startColumn, "unterminated character literal")
    }
    return null
}
