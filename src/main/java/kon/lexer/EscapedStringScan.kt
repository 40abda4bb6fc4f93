/*
 * Lexes the body of a single-line escaped string into a list of parts. Plain characters and
 * decoded escapes gather in a pending buffer, which is flushed as a Text part whenever a template
 * part is added or the string closes. Escape errors are reported but scanning continues, so a
 * non-null result can still come with errors. Only the end of input and a raw newline abort with
 * null.
 */
package kon.lexer

// Cursor at `"`; consumes through the closing `"` (or the offending newline),
// returns the parts or null on failure
internal fun scanEscapedStringParts(
    cursor: SourceCursor,
    startLine: Int,
    startColumn: Int,
    reportError: (Int, Int, String) -> Unit,
): List<StringPart>? {
    // Appends a code point, splitting supplementary ones into a surrogate pair
    fun appendCodePoint(pending: StringBuilder, codePoint: Int) {
        if (codePoint < 0x10000) {
            pending.append(codePoint.toChar())
        } else {
            // For 0x1F600, v is 0xF600, giving the pair 0xD83D (v / 1024 = 0x3D) and 0xDE00 (v %
            // 1024 = 0x200).
            val v = codePoint - 0x10000
            pending.append((0xD800 + v / 1024).toChar())
            pending.append((0xDC00 + v % 1024).toChar())
        }
    }

    cursor.advanceScalar()
    val parts = ArrayList<StringPart>()
    val pending = StringBuilder()
    while (true) {
        if (cursor.atEnd) {
            reportError(startLine, startColumn, "unterminated string literal")
            return null
        }
        when (cursor.current) {
            '"' -> {
                cursor.advanceScalar()
                // An empty string "" returns an empty list, since the buffer is flushed only when
                // it is non-empty.
                if (pending.isNotEmpty()) parts += StringPart.Text(pending.toString())
                return parts
            }
            '\r', '\n' -> {
                reportError(startLine, startColumn, "escaped strings cannot contain newlines")
                cursor.advanceNewline()
                return null
            }
            '\\' -> {
                val escapeLine = cursor.line
                val escapeColumn = cursor.column
                cursor.advanceScalar()
                if (cursor.atEnd) {
                    reportError(startLine, startColumn, "unterminated string literal")
                    return null
                }
                if (cursor.current == 'u') {
                    val codePoint = scanUnicodeEscape(cursor, escapeLine, escapeColumn, reportError, allowPair = true)
                    if (codePoint != null) appendCodePoint(pending, codePoint)
                } else {
                    val simple = simpleEscapeCodePoint(cursor.current)
                    // A backslash before a line break consumes the break through advanceNewline
                    // and then reports an unknown escape, since neither character is a simple
                    // escape.
                    if (cursor.current == '\r' || cursor.current == '\n') cursor.advanceNewline()
                    else cursor.advanceScalar()
                    if (simple != null) appendCodePoint(pending, simple)
                    else reportError(escapeLine, escapeColumn, "unknown escape sequence")
                }
            }
            '$' -> {
                val dollarIndex = cursor.index
                val segments = scanTemplateSegments(cursor, reportError)
                if (segments != null) {
                    if (pending.isNotEmpty()) {
                        parts += StringPart.Text(pending.toString())
                    }
                    pending.clear()
                    parts += StringPart.Template(segments)
                } else {
                    // When template scanning fails without consuming anything, the '$' is kept as
                    // literal text. If it did consume input, nothing is appended and scanning
                    // resumes where it stopped.
                    if (cursor.index == dollarIndex) {
                        pending.append('$')
                        cursor.advanceScalar()
                    }
                }
            }
            else -> {
                pending.append(cursor.currentScalar)
                cursor.advanceScalar()
            }
        }
    }
}
