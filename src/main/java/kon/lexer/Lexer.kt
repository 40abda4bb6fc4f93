/*
 * Turns a source string into a list of tokens plus error diagnostics in one pass over a shared
 * SourceCursor. lex dispatches on the current character to a scan method; each one advances the
 * cursor and adds at most one token through addToken, and errors are recorded while scanning goes
 * on. The sawWs flag records whether whitespace, a comment or a skipped bad character came since
 * the last token. It is copied into each new token and cleared by addToken. After each loop step,
 * the optional onRegion callback gets the first token made in that step (or null) and the start
 * and end cursor indexes of the consumed text.
 */
package kon.lexer

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity

public class Lexer(
    source: String,
    private val sourceName: String,
    private val onRegion: ((Token?, Int, Int) -> Unit)? = null,
) {
    /**
     * The cursor is shared with LiteralScanner and CommentScanner, which advance it directly.
     */
    private val cursor = SourceCursor(source)
    private val tokens = ArrayList<Token>()
    private val diagnostics = ArrayList<KonDiagnostic>()

    private var sawWs = false

    public fun lex(): LexResult {
        // The byte order mark is skipped before the loop, so it is never reported as an unexpected
        // character.
        cursor.skipBom()

        while (!cursor.atEnd) {
            val regionStart = cursor.index
            val priorCount = tokens.size
            val ch = cursor.current

            // Branch order matters: the '.'-then-digit test must come before the PUNCTUATION test
            // because '.' is punctuation, so ".5" scans as a literal while "a.b" gives a DOT
            // token.
            when {
                ch == '\n' || ch == '\r' -> scanNewline()
                ch == ' ' || ch == '\t' -> skipHorizontalWs()
                cursor.startsWith("//") -> scanLineComment()
                cursor.startsWith("/*") -> scanComment()
                // A leading '.' followed by a digit starts a floating-point literal.
                ch == '.' && cursor.peek()?.let { isDecimalDigit(it) } == true -> scanLiteral()
                ch in PUNCTUATION -> scanPunctuation()
                isIdentifierStartScalar(currentScalarCodePoint()) -> scanIdentifierOrKeyword()
                ch == '`' -> scanBacktickIdentifier()
                startsLiteral() -> scanLiteral()
                else -> scanUnexpectedCharacter()
            }

            // getOrNull(priorCount) is null when the step added no token, as for spaces, a plain
            // block comment or an error.
            onRegion?.invoke(tokens.getOrNull(priorCount), regionStart, cursor.index)
        }

        // The Eof span is the position after the last consumed character, and it keeps any
        // trailing whitespace flag.
        addToken(Token.Eof(currentSpan(), sawWs))
        return LexResult(tokens, diagnostics)
    }

    private fun scanNewline() {
        // The span is taken before advancing, so it points at the line break itself; a CRLF pair
        // yields one Nl token.
        val span = currentSpan()
        val precededByWs = sawWs

        cursor.advanceNewline()
        addToken(Token.Nl(span, precededByWs))
    }

    private fun skipHorizontalWs() {
        while (!cursor.atEnd && (cursor.current == ' ' || cursor.current == '\t')) {
            cursor.advanceScalar()
        }
        sawWs = true
    }

    // A line comment is consumed together with its line break and stands in for a newline token.
    private fun scanLineComment() {
        val span = currentSpan()
        val precededByWs = sawWs

        cursor.advanceScalar()
        cursor.advanceScalar()

        while (!cursor.atEnd && cursor.current != '\n' && cursor.current != '\r') {
            cursor.advanceScalar()
        }

        // At the end of input with no line break, advanceNewline consumes nothing, but an Nl token
        // is still added.
        cursor.advanceNewline()

        addToken(Token.Nl(span, precededByWs))
    }

    private fun scanComment() {
        val span = currentSpan()
        val precededByWs = sawWs

        val result = CommentScanner.scan(cursor)

        // An unterminated comment adds no token but still counts as whitespace before the next
        // token.
        if (!result.closed) {
            sawWs = true
            val kind = if (result.kdoc) "KDoc" else "block"
            reportError(span, "Unterminated $kind comment")
            return
        }

        // Only KDoc comments become tokens; plain block comments only set the whitespace flag.
        if (result.kdoc) {
            addToken(Token.KDoc(result.content, span, precededByWs))
        }

        // This is also set after a KDoc token, so the token that follows reports preceding
        // whitespace.
        sawWs = true
    }

    private fun scanPunctuation() {
        val span = currentSpan()
        val precededByWs = sawWs
        val kind =
            when (cursor.current) {
                ',' -> Token.Punctuation.Kind.COMMA
                '=' -> Token.Punctuation.Kind.EQUALS
                '[' -> Token.Punctuation.Kind.LBRACKET
                ']' -> Token.Punctuation.Kind.RBRACKET
                '{' -> Token.Punctuation.Kind.LBRACE
                '}' -> Token.Punctuation.Kind.RBRACE
                else -> Token.Punctuation.Kind.DOT
            }

        cursor.advanceScalar()

        addToken(Token.Punctuation(kind, span, precededByWs))
    }

    private fun scanIdentifierOrKeyword() {
        val span = currentSpan()
        val precededByWs = sawWs
        val text = munchIdentifier(cursor).toString()
        val token =
            when (text) {
                "null" -> Token.NullLiteral(span, precededByWs)
                "true" -> Token.BooleanLiteral(true, span, precededByWs)
                "false" -> Token.BooleanLiteral(false, span, precededByWs)
                else -> Token.Identifier(text, backticked = false, span, precededByWs)
            }

        addToken(token)
    }

    private fun scanBacktickIdentifier() {
        val span = currentSpan()
        val precededByWs = sawWs

        cursor.advanceScalar()

        val builder = StringBuilder()
        var closed = false

        while (!cursor.atEnd) {
            when (cursor.current) {
                '`' -> {
                    cursor.advanceScalar()
                    closed = true
                    break
                }

                '\n', '\r' -> break
                '$' -> {
                    // The '$' is reported and dropped, and scanning continues inside the
                    // identifier.
                    reportError(currentSpan(), "'\$' is not allowed in an identifier")
                    cursor.advanceScalar()
                }

                else -> {
                    builder.append(cursor.currentScalar)
                    cursor.advanceScalar()
                }
            }
        }

        if (!closed) {
            reportError(span, "Unterminated backtick-escaped identifier")
        } else if (builder.isEmpty()) {
            reportError(span, "Empty backtick-escaped identifier")
        }

        // The token is added even after an error, so later stages still see an identifier here.
        addToken(Token.Identifier(builder.toString(), backticked = true, span, precededByWs))
    }

    /**
     * Digits and '-' start numbers, and the two quote characters start char and string literals.
     */
    private fun startsLiteral(): Boolean =
        cursor.current in '0'..'9' || cursor.current == '\'' || cursor.current == '"' || cursor.current == '-'

    private fun scanLiteral() {
        val token = LiteralScanner.scan(cursor, sourceName, sawWs) { line, column, message ->
            reportError(KonSpan(sourceName, line, column), message)
        }
        // Null means LiteralScanner has already reported an error; no token is added and sawWs is
        // left as it was.
        if (token != null) {
            addToken(token)
        }
    }

    private fun scanUnexpectedCharacter() {
        reportError(currentSpan(), "Unexpected character '${cursor.currentScalar}'")
        cursor.advanceScalar()
        // An unexpected character is skipped and treated as a separator for the next token.
        sawWs = true
    }

    private fun currentSpan(): KonSpan =
        KonSpan(sourceName, cursor.line, cursor.column)

    // Decodes a surrogate pair into its code point; a single char is taken as is.
    private fun currentScalarCodePoint(): Int {
        val text = cursor.currentScalar
        // For example, high 0xD83D and low 0xDE00 give 0x10000 + 0x3D * 0x400 + 0x200 = 0x1F600.
        return if (text.length == 2) {
            val high = text[0].code
            val low = text[1].code
            0x10000 + (high - 0xD800) * 0x400 + (low - 0xDC00)
        } else {
            text[0].code
        }
    }

    private fun addToken(token: Token) {
        tokens.add(token)
        // Resetting here makes each token's flag cover only the gap since the previous token.
        sawWs = false
    }

    private fun reportError(
        span: KonSpan,
        message: String,
    ) {
        diagnostics.add(KonDiagnostic(Severity.ERROR, KonErrorCode.E_PARSE, span, message))
    }
}
