/*
 * Scans one char, string, integer or floating-point literal that starts at the cursor and returns
 * its token. On an error it reports a line and column through the callback and returns null. Kinds
 * are tried in a fixed order: a single quote starts a char literal, a triple double quote a raw
 * string and a single double quote an escaped string, then an integer run and finally a float
 * body. Every token's span is the literal's start position.
 */
package kon.lexer

import kon.diagnostics.KonSpan

internal object LiteralScanner {
    fun scan(
        cursor: SourceCursor,
        sourceName: String,
        precededByWs: Boolean,
        reportError: (Int, Int, String) -> Unit,
    ): Token? {
        val startLine = cursor.line
        val startColumn = cursor.column
        val startIndex = cursor.index
        val span = KonSpan(sourceName, startLine, startColumn)

        if (cursor.current == '\'') {
            val codePoint =
                scanCharLiteral(cursor, startLine, startColumn, reportError) ?: return null
            return Token.CharLiteral(codePoint, span, precededByWs)
        }

        // This test must precede the single double-quote test, or a raw string would take the
        // escaped-string path.
        if (cursor.startsWith("\"\"\"")) {
            val parts = scanRawStringParts(cursor, startLine, startColumn, reportError) ?: return null
            return Token.StringLiteral(parts, span, precededByWs)
        }

        if (cursor.current == '"') {
            val parts = scanEscapedStringParts(cursor, startLine, startColumn, reportError) ?: return null
            return Token.StringLiteral(parts, span, precededByWs)
        }

        val integerRun = captureIntegerRun(cursor, reportError)
        if (integerRun != null) {
            val parsed =
                parseIntegerRun(integerRun, startLine, startColumn, reportError) ?: return null
            return Token.IntLiteral(parsed.value, parsed.isLong, parsed.unsuffixed, span, precededByWs)
        }

        // If capturing an integer run moved the cursor but gave no run, no float is tried and null
        // is returned.
        if (cursor.index != startIndex) return null

        val floatRun = captureFloatBody(cursor, startLine, startColumn, reportError) ?: return null
        val parsed = parseFloatRun(floatRun, cursor, startLine, startColumn, reportError) ?: return null

        // isFloat selects a Float token; otherwise the text becomes a Double token.
        return if (parsed.isFloat) {
            Token.FloatLiteral(parseFloatLiteral(parsed.text), span, precededByWs)
        } else {
            Token.DoubleLiteral(parseDoubleLiteral(parsed.text), span, precededByWs)
        }
    }
}
