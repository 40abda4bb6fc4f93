package kon.tooling

import kon.lexer.Token

/** A span of the source text, covered by a token or, when [token] is null, by no token. */
internal data class Region(val token: Token?, val start: Int, val end: Int) {
    /**
     * A token that is not punctuation yields null here, so the result is false.
     */
    val isDot: Boolean get() = (token as? Token.Punctuation)?.kind == Token.Punctuation.Kind.DOT
    val isNamePart: Boolean
        get() = token is Token.Identifier || token is Token.BooleanLiteral || token is Token.NullLiteral || isDot

    /**
     * Only the first character is tested, and start must be a valid index into text.
     */
    fun isWhitespace(text: String): Boolean = text[start] in " \t\r\n"
    fun endsWithNewline(text: String): Boolean = token is Token.Nl && text[end - 1] in "\r\n"
}
