/*
 * Scans a triple-quoted raw string from its opening quotes, splitting the content into Text and
 * Template parts in source order. No escapes are processed: every character up to the next triple
 * quote is kept, line breaks included. A '$' that scanTemplateSegments accepts flushes any pending
 * text and adds a Template part. Reaching the end of input first reports an error at the literal's
 * start and returns null.
 */
package kon.lexer

internal fun scanRawStringParts(
    cursor: SourceCursor,
    startLine: Int,
    startColumn: Int,
    reportError: (Int, Int, String) -> Unit,
): List<StringPart>? {
    repeat(3) { cursor.advanceScalar() }

    val parts = mutableListOf<StringPart>()
    val textBuffer = StringBuilder()

    while (true) {
        // The closing test runs first on each pass, so the first three quotes in a row end the
        // string.
        if (cursor.startsWith("\"\"\"")) {
            repeat(3) { cursor.advanceScalar() }
            break
        }

        if (cursor.atEnd) {
            reportError(startLine, startColumn, "unterminated raw string")
            return null
        }

        if (cursor.current == '$') {
            val dollarIndex = cursor.index
            val segments = scanTemplateSegments(cursor, reportError)
            if (segments != null) {
                // Pending text is flushed first to keep parts in order, and an empty buffer adds
                // nothing, so parts never holds an empty Text.
                if (textBuffer.isNotEmpty()) parts.add(StringPart.Text(textBuffer.toString()))
                textBuffer.setLength(0)
                parts.add(StringPart.Template(segments))
                continue
            }
            // A '$' that starts no template is kept as literal text.
            if (cursor.index == dollarIndex) {
                textBuffer.append('$')
                cursor.advanceScalar()
            }
            continue
        }

        when {
            // CRLF is tested before the single-character branch because advanceNewline consumes
            // both characters, and appending only current would lose the '\n'.
            cursor.startsWith("\r\n") -> {
                textBuffer.append("\r\n")
                cursor.advanceNewline()
            }

            cursor.current == '\r' || cursor.current == '\n' -> {
                textBuffer.append(cursor.current)
                cursor.advanceNewline()
            }

            else -> {
                textBuffer.append(cursor.currentScalar)
                cursor.advanceScalar()
            }
        }
    }

    if (textBuffer.isNotEmpty()) parts.add(StringPart.Text(textBuffer.toString()))

    return parts
}
