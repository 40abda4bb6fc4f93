package kon.parser

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.lexer.Token

/**
 * Mutable parser state: the token cursor over the token stream and the diagnostics accumulated
 * so far.
 *
 * The [tokens] list always ends with an [Token.Eof]; the cursor never advances past it, so every
 * operation is safe even on malformed input.
 */
class ParserContext(private val tokens: List<Token>) {
    /**
     * The diagnostics getter hands out this same list rather than a copy, so diagnostics reported
     * later still appear through an earlier reference.
     */
    private val mutableDiagnostics = mutableListOf<KonDiagnostic>()

    /** The diagnostics collected so far, in order of discovery. */
    val diagnostics: List<KonDiagnostic> get() = mutableDiagnostics

    /** Index of the next token to consume. Invariant: `0 <= position <= tokens.lastIndex`. */
    private var position = 0

    /** The token under the cursor. */
    fun current(): Token = tokens[position]

    /** Returns the current token and advances the cursor, saturating at the trailing [Token.Eof]. */
    fun advance(): Token {
        val token = current()
        // Saturating at the last index keeps repeated calls at the end returning the trailing Eof,
        // so loops that call advance() cannot run off the list.
        if (position < tokens.lastIndex) position++
        return token
    }

    /** `true` when the cursor is on the trailing [Token.Eof]. */
    fun isAtEnd(): Boolean = current() is Token.Eof

    /** `true` when the current token is the punctuation of the given [kind]. */
    fun currentIsPunct(kind: Token.Punctuation.Kind): Boolean {
        val token = current()
        return token is Token.Punctuation && token.kind == kind
    }

    /** `true` when the current token is a [Token.Nl]. */
    fun currentIsNl(): Boolean = current() is Token.Nl

    /** `true` when the current token is the trailing [Token.Eof]. */
    fun currentIsEof(): Boolean = current() is Token.Eof

    /** `true` when the current token is a [Token.Identifier]. */
    fun currentIsIdentifier(): Boolean = current() is Token.Identifier

    /**
     * Consumes every consecutive [Token.Nl] at the cursor and returns how many were skipped.
     */
    fun skipNewlines(): Int {
        var count = 0
        // This terminates because the trailing Eof is not a Nl and advance() never moves past it.
        while (currentIsNl()) {
            advance()
            count++
        }
        return count
    }

    /**
     * If the current token is the punctuation of the given [kind], consumes it and returns
     * `true`. Otherwise reports a parse error expecting [expected] at the current position,
     * leaves the stream untouched, and returns `false`.
     */
    fun expectPunct(kind: Token.Punctuation.Kind, expected: String): Boolean {
        if (currentIsPunct(kind)) {
            advance()
            return true
        }
        // On failure nothing is consumed, so the error span is the offending token itself and that
        // token is still current for the caller.
        reportParseError(current().span, "expected $expected")
        return false
    }

    /**
     * Records a parse-error diagnostic. The [KonDiagnostic.code] is the umbrella
     * [KonErrorCode.E_PARSE] code — the specific cause is carried in the human-readable [message]
     * instead.
     */
    fun reportParseError(span: KonSpan, message: String) {
        // Errors and style warnings share E_PARSE; only the severity tells them apart.
        mutableDiagnostics += KonDiagnostic(Severity.ERROR, KonErrorCode.E_PARSE, span, message)
    }

    /**
     * Records a stylistic warning — a legal construct with avoidable formatting redundancy
     * (for example consecutive separators). A warning uses the same [KonErrorCode.E_PARSE] umbrella
     * code; the style-rule specifics are carried in the human-readable [message].
     */
    fun reportStyleWarning(span: KonSpan, message: String) {
        mutableDiagnostics += KonDiagnostic(Severity.WARNING, KonErrorCode.E_PARSE, span, message)
    }
}
